/*
 * Builds and keeps current the VPN check screen: an IP card fed by host.app.vpnIp, a summary card
 * with progress and start/stop buttons that drive host.app.services, and a list of per-service
 * tiles. The constructor appends its views to host.body in order, then draws once. refresh() can
 * be called repeatedly; it redraws the IP block and the check summary only when their revision
 * counters move. Tiles are rebuilt only when the catalog signature changes, and they are paired
 * with snapshot rows by index, so the row order must match the order the tiles were built in.
 */
package ru.alvitor.tspuchecker;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class ServiceChecksUi {
final MainActivity host;
final ServiceChecks model; final TextView originalIp, currentIp, ipNote, status, count; final Button updateIp;
final LinearProgressIndicator progress; final LinearLayout list; final MaterialButton start, stop;
/**
 * The -1 revisions make the first comparison differ from any nonnegative counter, forcing a first
 * render; an empty signature means an empty row list never triggers build, which is fine because
 * there are no tiles to update.
 */
final List<Tile> tiles = new ArrayList<>(); long ipRevision = -1, revision = -1; String catalogSignature = "";
ServiceChecksUi(MainActivity host) {
this.host = host;
model = host.app.services;
host.label(host.body, "Проверка VPN", 28, host.ink, true);
LinearLayout ip = host.card(); ip.setPadding(host.dp(16), host.dp(12), host.dp(16), host.dp(6));
originalIp = ipRow(ip, "IP без VPN"); currentIp = ipRow(ip, "Текущий IP");
ipNote = host.compact("", 12, host.muted, false); ipNote.setPadding(0, host.dp(6), 0, 0); ipNote.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); ip.addView(ipNote);
updateIp = new Button(host, null, android.R.attr.borderlessButtonStyle); updateIp.setAllCaps(false); updateIp.setText(R.string.vpn_refresh_ip);
updateIp.setTextColor(host.brand); updateIp.setMinHeight(host.dp(48)); updateIp.setMinimumHeight(host.dp(48));
LinearLayout.LayoutParams updateIpParams = new LinearLayout.LayoutParams(-2, -2); updateIpParams.gravity = Gravity.END; ip.addView(updateIp, updateIpParams);
updateIp.setOnClickListener(v -> refreshIp(true));
host.label(host.body, "Доступность сервисов", 16, host.muted, false);
LinearLayout card = host.card(); status = host.label(card, model.message, 18, host.ink, true);
count = host.label(card, "", 13, host.muted, false); count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
progress = new LinearProgressIndicator(host); progress.setIndeterminate(false); progress.setIndicatorColor(host.brand); progress.setTrackColor(host.color(com.google.android.material.R.attr.colorOutlineVariant));
LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1, host.dp(4)); lp.topMargin=host.dp(6); lp.bottomMargin=host.dp(14); card.addView(progress, lp);
start=host.button(card,"Начать проверку",true,()->model.start()); stop=host.button(card,"Остановить",false,()->model.stop());
list=new LinearLayout(host); list.setOrientation(LinearLayout.VERTICAL); host.body.addView(list,new LinearLayout.LayoutParams(-1,-2));
// The first IP refresh is a full probe, then refresh() draws the model's current state.
refreshIp(true); refresh();
}

/**
 * renderIp redraws only when vpnIp.revision has moved, and refresh() also calls renderIp, so IP
 * changes that land later appear on the next refresh pass.
 */
void refreshIp(boolean fullProbe){ host.app.vpnIp.refresh(host.getSystemService(ConnectivityManager.class), fullProbe); renderIp(); }

/**
 * Label and value split the row 38/62 by weight; the returned value view is selectable so the
 * address can be copied.
 */
private TextView ipRow(LinearLayout parent,String name){ LinearLayout row=new LinearLayout(host); row.setPadding(0,host.dp(4),0,host.dp(4)); TextView label=host.compact(name,13,host.muted,false); label.setPadding(0,0,host.dp(8),0); row.addView(label,new LinearLayout.LayoutParams(0,-2,0.38f)); TextView value=host.compact("—",14,host.ink,true); value.setGravity(Gravity.END); value.setTextIsSelectable(true); row.addView(value,new LinearLayout.LayoutParams(0,-2,0.62f)); parent.addView(row,new LinearLayout.LayoutParams(-1,-2)); return value; }

/**
 * With no current value, the row shows "Определяем…" while loading and "—" otherwise; the note
 * view is hidden when the note is empty, and the update button stays disabled while loading.
 */
private void renderIp(){ VpnIpStatus ip=host.app.vpnIp; if(ipRevision==ip.revision)return; ipRevision=ip.revision; originalIp.setText(ip.original==null?"—":ip.original.value); currentIp.setText(ip.current==null?(ip.loading?"Определяем…":"—"):ip.current.value); String note=ip.note(); ipNote.setText(note); ipNote.setVisibility(note.isEmpty()?View.GONE:View.VISIBLE); updateIp.setEnabled(!ip.loading); }

void refresh(){
    renderIp();
    if(revision == model.revision) return; revision=model.revision; List<ServiceChecks.Row> rows=model.snapshot();
    // done counts rows whose state is "done", while ok counts rows with at least one reply in any
    // state, so with rows done, done, running-with-one-reply the count reads 2 done and 3 with a
    // reply. The signature is one name|url|group line per row.
    int done=0, ok=0; StringBuilder sig=new StringBuilder(); for(ServiceChecks.Row r:rows){ if(r.state.equals("done"))done++; if(r.replies()>0)ok++; sig.append(r.item.name).append('|').append(r.item.url).append('|').append(r.item.group).append('\n'); }
    // Tiles are rebuilt only when the catalog itself changes.
    if(!catalogSignature.equals(sig.toString())){ catalogSignature=sig.toString(); build(rows); }
    // The max is at least 1, so an empty catalog never sets a zero max on the indicator.
    status.setText(model.message); count.setText("Проверено: "+done+" из "+rows.size()+" · с ответом: "+ok); progress.setMax(Math.max(1,rows.size())); progress.setProgressCompat(done,true);
    // The button reads "Начать проверку" only when nothing is done yet and the message is not the
    // stopped message; otherwise it offers a rerun.
    start.setEnabled(!model.running); start.setText(done <= 0 && !model.message.equals("Проверка остановлена") ? "Начать проверку" : "Проверить ещё раз");
    stop.setVisibility(model.running?View.VISIBLE:View.GONE);
    // Indexing tiles by row position relies on build having run for this exact row list, which the
    // signature check guarantees when names, URLs or groups change.
    for(int i=0;i<rows.size();i++)tiles.get(i).update(rows.get(i));
}

/**
 * A header is added whenever a row's group differs from the previous row's, so a group that
 * reappears later gets a second header, and rows with an empty group before any other group get
 * none.
 */
private void build(List<ServiceChecks.Row> rows){ list.removeAllViews(); tiles.clear(); String group=""; for(ServiceChecks.Row r:rows){ if(!group.equals(r.item.group)){ group=r.item.group; TextView label=host.compact(group,15,host.muted,true); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=host.dp(12); lp.bottomMargin=host.dp(12); list.addView(label,lp);} Tile tile=new Tile(r.item); tiles.add(tile); list.addView(tile.card);} }

final class Tile { final MaterialCardView card; final TextView title, state, metric, dots, attempts;
Tile(ServiceChecks.Item item){
card=new MaterialCardView(host); card.setRadius(host.dp(24)); card.setCardElevation(0); card.setStrokeWidth(0); card.setCardBackgroundColor(host.color(com.google.android.material.R.attr.colorSurfaceContainerLow)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.bottomMargin=host.dp(10); card.setLayoutParams(lp);
LinearLayout body=new LinearLayout(host); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(host.dp(18),host.dp(16),host.dp(18),host.dp(14)); card.addView(body);
LinearLayout header=new LinearLayout(host); header.setGravity(Gravity.CENTER_VERTICAL); body.addView(header);
ImageView icon=new ImageView(host); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
// lastIndexOf returns -1 when there is no slash, so the whole logo string is used as the asset
// name.
String asset = item.logo.substring(item.logo.lastIndexOf('/')+1);
// Only names made of lowercase letters, digits and hyphens ending in .png are opened from
// service-logos; any other name, or a failed open or decode, falls back to the generic icon tinted
// with the brand color.
if(asset.matches("[a-z0-9-]+\\.png")) try (InputStream in=host.getAssets().open("service-logos/"+asset)) { icon.setImageDrawable(Drawable.createFromStream(in,asset)); } catch(Exception ignored) { icon.setImageResource(R.drawable.ic_nav_services); icon.setImageTintList(ColorStateList.valueOf(host.brand)); } else { icon.setImageResource(R.drawable.ic_nav_services); icon.setImageTintList(ColorStateList.valueOf(host.brand)); }
header.addView(icon,new LinearLayout.LayoutParams(host.dp(28),host.dp(28)));
LinearLayout textCol=new LinearLayout(host); textCol.setOrientation(LinearLayout.VERTICAL); textCol.setPadding(host.dp(12),0,host.dp(8),0); title=host.compact(item.name,16,host.ink,true); textCol.addView(title); state=host.compact("Не проверен",12,host.muted,false); state.setPadding(0,host.dp(4),0,0); textCol.addView(state); header.addView(textCol,new LinearLayout.LayoutParams(0,-2,1)); metric=host.compact("—",21,host.muted,true); header.addView(metric);
dots=host.compact("○  ○  ○",12,host.muted,true); dots.setPadding(host.dp(40),host.dp(10),0,0); body.addView(dots);
attempts=host.compact("",13,host.muted,false); attempts.setLineSpacing(host.dp(4),1); attempts.setPadding(host.dp(40),host.dp(12),0,0); attempts.setVisibility(View.GONE); body.addView(attempts);
// Tapping the card toggles the per-request details open or closed.
card.setClickable(true); card.setFocusable(true); card.setOnClickListener(v->attempts.setVisibility(attempts.getVisibility()==View.GONE?View.VISIBLE:View.GONE)); }

/**
 * For a finished row: no replies gives "Причина не установлена", fast gives "Быстрый ответ", three
 * replies that are not fast give "Долгий ответ", and anything else gives "Ответы: n из total". The
 * metric shows the median in ms when any reply exists, and a smaller "Нет ответа" for a finished
 * row with none; green is chosen per night mode for fast finished rows.
 */
void update(ServiceChecks.Row row){ state.setText(switch(row.state){case "running"->"Проверяем…";case "done"->row.replies()==0?"Причина не установлена":row.fast()?"Быстрый ответ":row.replies()==3?"Долгий ответ":"Ответы: "+row.replies()+" из "+row.samples.size();case "stopped"->"Остановлено";case "queued"->"В очереди";default->"Не проверен";}); metric.setText(row.replies()>0?row.median()+" мс":row.state.equals("done")?"Нет ответа":"—"); metric.setTextSize((row.replies()==0&&row.state.equals("done"))?14:21); boolean dark=(host.getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES; metric.setTextColor(row.state.equals("done")&&row.fast()?(dark?0xFF81D5A3:0xFF167347):row.state.equals("done")?host.brand:host.muted);
StringBuilder details=new StringBuilder(); SpannableStringBuilder dotText=new SpannableStringBuilder();
// Three dots are always drawn; the first samples.size() are filled. A sample is green when ok and
// at most 800 ms, else brand. For samples ok at 300 ms and failed, the dots are green, brand,
// hollow, and details read "Запрос 1: ответ · 300 мс" then "Запрос 2: Нет ответа".
for(int i=0;i<3;i++){ if(i>0)dotText.append("  "); int start=dotText.length(); boolean ready=i<row.samples.size(); dotText.append(ready?"●":"○"); int color=host.muted; if(ready){ ServiceChecks.Sample s=row.samples.get(i); color=s.ok&&s.ms<=800?(dark?0xFF81D5A3:0xFF167347):host.brand; if(details.length()>0)details.append('\n'); details.append("Запрос ").append(i+1).append(": ").append(s.ok?"ответ · "+s.ms+" мс":"Нет ответа"); } dotText.setSpan(new ForegroundColorSpan(color),start,dotText.length(),SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE); }
dots.setText(dotText); attempts.setText(details.length()==0?"Проверка ещё не запускалась.":details.toString());
// The description is read back from the views just set, so it must come after the state and metric
// texts are updated.
card.setContentDescription(row.item.name+". "+state.getText()+". "+metric.getText()+". Подробнее");
}}
}
