#!/usr/bin/env bash
# Starts the stand-ins, as root and idempotently (what is up already is left as it is):
# a CA and a server certificate made by keytool (stubs/.run/truststore.p12 is what the JVMs
# trust), Debian's ping as the device's /system/bin/ping and ping6, the tested hosts in the
# network namespace tspu-tested joined to this machine by a veth pair, and the sites on
# 127.0.0.1:443. Names come from stubs/hosts, given to each JVM as -Djdk.net.hosts.file.
set -euo pipefail
cd "$(dirname "$0")/.."
run=stubs/.run
mkdir -p "$run"
if [ ! -f "$run/truststore.p12" ]; then
  rm -f "$run"/*.p12 "$run"/*.pem
  key() { keytool -storepass changeit -keystore "$run/$1.p12" "${@:2}" 2>> "$run/keytool.log"; }
  key ca -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Stand-in CA" -ext bc:c
  key ca -exportcert -alias ca -rfc -file "$run/ca.pem"
  key server -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=checker-service.example"
  san=$(awk '{print "dns:" $2}' stubs/hosts | paste -sd,),ip:198.51.100.10,ip:198.18.0.10
  key server -certreq -alias server | key ca -gencert -alias ca -validity 3650 -ext "SAN=$san" -ext EKU=serverAuth -rfc > "$run/server.pem"
  cat "$run/ca.pem" >> "$run/server.pem"
  key server -importcert -noprompt -alias server -file "$run/server.pem"
  key truststore -importcert -noprompt -alias ca -file "$run/ca.pem"
fi
mkdir -p /system/bin
ln -sf "$(command -v ping)" /system/bin/ping
ln -sf "$(command -v ping)" /system/bin/ping6
if ! ip netns list | grep -qw tspu-tested; then
  # Only these exact addresses are routed to the namespace, so no other traffic changes its way.
  ip netns add tspu-tested
  ip link add tspu0 type veth peer name tspu1 netns tspu-tested
  ip addr add 198.51.100.1/32 dev tspu0
  ip link set tspu0 up
  for address in 198.51.100.10 198.51.100.11 198.18.0.10; do ip -n tspu-tested addr add "$address/32" dev tspu1; done
  ip -n tspu-tested link set tspu1 up
  ip -n tspu-tested link set lo up
  ip -n tspu-tested route add 198.51.100.1/32 dev tspu1
  # silent-site.example (198.51.100.12) is routed there too but held by no one, so it never answers.
  for address in 198.51.100.10 198.51.100.11 198.51.100.12 198.18.0.10; do ip route add "$address/32" dev tspu0 src 198.51.100.1; done
fi
start() {
  local name=$1; shift
  if [ -f "$run/$name.pid" ] && kill -0 "$(cat "$run/$name.pid")" 2>/dev/null; then return; fi
  nohup "$@" > "$run/$name.log" 2>&1 &
  echo $! > "$run/$name.pid"
}
# closed-site.example (198.51.100.11) has no listener, so connections to it are refused.
start hosts ip netns exec tspu-tested java stubs/Sites.java hosts 198.51.100.10 198.18.0.10
start sites java stubs/Sites.java sites
for address in 127.0.0.1 198.51.100.10 198.18.0.10; do
  for _ in $(seq 60); do (exec 3<>"/dev/tcp/$address/443") 2>/dev/null && break; sleep 0.5; done
  (exec 3<>"/dev/tcp/$address/443") 2>/dev/null || { echo "stand-in on $address:443 did not start; see $run/*.log" >&2; exit 1; }
done
echo "stand-ins are up"
