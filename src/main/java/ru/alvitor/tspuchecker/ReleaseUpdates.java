/*
 * Checks a fixed HTTPS endpoint for a newer app release and offers it to the user in a dialog.
 * fetch opens the connection, read caps and decodes the body, and parse checks each field before
 * building a Release. check runs manual or automatic checks on one shared worker thread, with its
 * busy flag and last attempt time guarded by the class lock and the last success time kept in
 * shared preferences. duringLaunch runs a shorter fetch against an 8-second timer and reports once
 * on the main thread, and offer shows the dialog at most once per version for automatic checks.
 */
package ru.alvitor.tspuchecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ReleaseUpdates{
    static final String ENDPOINT="https://updates.example/api/v1/android-release";
    /**
     * An immutable value; newerThan compares only versionCode, so versionName plays no part in
     * deciding whether to offer.
     */
    static final class Release{
        final int versionCode;final String versionName,downloadUrl,releaseUrl,rustoreUrl;
        Release(int code,String name,String download,String release,String rustore){
            versionCode=code;versionName=name;downloadUrl=download;releaseUrl=release;rustoreUrl=rustore;
        }
        boolean newerThan(int current){return versionCode>current;}
    }

    /**
     * checking and lastAttempt are read and written only inside the class lock in check and its
     * worker task.
     */
    private static boolean checking;
    private static long lastAttempt;
    private static int shownVersion;
    /**
     * One thread runs every fetch from check and duringLaunch in turn, so a launch fetch queued
     * behind a manual check waits for it.
     */
    private static final ExecutorService worker=Executors.newSingleThreadExecutor();

    interface Source{Release fetch() throws Exception;}

    /**
     * Non-final so another Source can be assigned; the 3500 ms timeout stays under the 8000 ms
     * launch timer.
     */
    static Source launchSource=()->fetch(3500);

    static Release parse(JSONObject json) throws Exception{
        // opt plus instanceof rejects strings such as "1", and version_code must be a whole number
        // from 1 to Integer.MAX_VALUE so intValue below is exact; 12.5 fails because its double
        // and long values differ.
        Object schema=json.opt("schema_version"),code=json.opt("version_code");
        if(!(schema instanceof Number)||((Number)schema).doubleValue()!=1||
                !"ru.alvitor.tspuchecker".equals(json.optString("package_name"))||
                !(code instanceof Number)||((Number)code).doubleValue()!=((Number)code).longValue()||
                ((Number)code).longValue()<=0||((Number)code).longValue()>Integer.MAX_VALUE){
            throw new IOException("Некорректные сведения об обновлении.");
        }
        String name=json.getString("version_name");
        // Accepts two to four numeric parts with an optional suffix, for example "1.4.2-beta", and
        // rejects a bare "1" or names over 40 characters.
        if(!name.matches("[0-9]+(?:\\.[0-9]+){1,3}(?:[-+][A-Za-z0-9.-]+)?")||name.length()>40)
            throw new IOException("Некорректная версия обновления.");
        String download=UpdateLinks.validate(json.getString("download_url"),false);
        String release=UpdateLinks.validate(json.getString("release_url"),false);
        // The store link is optional: null or absent gives an empty string, and offer then adds no
        // store button.
        String rustore=!json.isNull("rustore_url")&&json.has("rustore_url")?
                json.getString("rustore_url"):"";
        if(!rustore.isEmpty()) UpdateLinks.validate(rustore,true);
        return new Release(((Number)code).intValue(),name,download,release,rustore);
    }

    static Release fetch() throws Exception{return fetch(10000);}

    static Release fetch(int timeout) throws Exception{
        HttpsURLConnection connection=(HttpsURLConnection)new URL(ENDPOINT).openConnection();
        // Redirects are not followed, so a 3xx reply is not 200 and read fails with its
        // unavailable message.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("Accept","application/json");
        connection.setRequestProperty("User-Agent","Alvitor-Android/"+BuildConfig.VERSION_NAME);
        return read(connection);
    }

    // reads at most 16 KiB of JSON and always disconnects
    static Release read(HttpsURLConnection connection) throws Exception{
        // A non-200 reply yields a null resource, which try-with-resources skips closing; the
        // finally block disconnects in every case.
        try(InputStream input=connection.getResponseCode()==200
                ?connection.getInputStream()
                :null){
            if(input==null) throw new IOException("Сайт временно недоступен.");
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            byte[] buffer=new byte[2048];
            int length;
            while((length=input.read(buffer))!=-1){
                // The size is checked before writing, so a body of exactly 16384 bytes passes and
                // one byte more fails.
                if(bytes.size()+length>16384) throw new IOException("Слишком большой ответ сайта.");
                bytes.write(buffer,0,length);
            }
            return parse(new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())));
        }finally{
            connection.disconnect();
        }
    }

    static void check(Activity activity,boolean manual){
        SharedPreferences prefs=activity.getApplicationContext()
                .getSharedPreferences("release_updates",Context.MODE_PRIVATE);
        synchronized(ReleaseUpdates.class){
            long now=System.currentTimeMillis(),success=prefs.getLong("last_success",0);
            // While a check runs, a manual request only shows a notice and an automatic one
            // returns silently.
            if(checking){if(manual)toast(activity,"Обновления уже проверяются");return;}
            // automatic checks: at most every 6 hours after success, every minute after an attempt
            if(!manual&&((success<=now&&now-success<21_600_000)||
                    (lastAttempt<=now&&now-lastAttempt<60_000))) return;
            // Setting the flag inside the lock keeps two simultaneous calls from both starting a
            // fetch.
            checking=true;
            lastAttempt=now;
        }
        if(manual)toast(activity,"Проверяем обновления…");
        worker.execute(()->{
            Release release=null;
            // last_success is written only when fetch returns without an exception, and the
            // finally clears checking even on failure so later checks can run.
            try{release=fetch();prefs.edit().putLong("last_success",System.currentTimeMillis()).apply();}
            catch(Exception ignored){}finally{synchronized(ReleaseUpdates.class){checking=false;}}
            final Release found=release;
            activity.runOnUiThread(()->{
                // The result is dropped if the activity is closing, since toasts and dialogs need
                // a live activity.
                if(activity.isFinishing()||activity.isDestroyed())return;
                if(found==null){if(manual)toast(activity,
                        "Не удалось проверить обновления. Попробуйте позже.");}
                else if(!found.newerThan(BuildConfig.VERSION_CODE)){
                    if(manual)toast(activity,"Установлена последняя версия");
                }else offer(activity,found,manual);
            });
        });
    }

    /**
     * completed makes the callback run exactly once on the main thread: with null after 8000 ms,
     * or with the fetched release if that arrives first. A fetch that finishes after the timer
     * still records last_success, but its result is discarded.
     */
    static void duringLaunch(Context context,Consumer<Release> callback){
        Handler handler=new Handler(Looper.getMainLooper());
        AtomicBoolean completed=new AtomicBoolean();
        Runnable timeout=()->{
            if(completed.compareAndSet(false,true))callback.accept(null);
        };
        handler.postDelayed(timeout,8000);
        worker.execute(()->{
            Release release=null;
            try{
                release=launchSource.fetch();
                if(release!=null)context.getSharedPreferences("release_updates",Context.MODE_PRIVATE)
                        .edit().putLong("last_success",System.currentTimeMillis()).apply();
            }catch(Exception ignored){}
            final Release found=release;
            handler.post(()->{
                if(completed.compareAndSet(false,true)){
                    handler.removeCallbacks(timeout);
                    callback.accept(found);
                }
            });
        });
    }

    static void offer(Activity activity,Release release,boolean manual){
        // Automatic offers skip a version already shown while this static field holds it, while
        // manual offers always show.
        if(activity.isFinishing()||activity.isDestroyed()||
                !release.newerThan(BuildConfig.VERSION_CODE)||!manual&&shownVersion==release.versionCode) return;
        shownVersion=release.versionCode;
        AlertDialog.Builder builder=new AlertDialog.Builder(activity)
                .setTitle("Доступна версия "+release.versionName)
                .setMessage("Скачайте обновление. История проверок сохранится при установке поверх текущей версии.")
                .setPositiveButton("Скачать с сайта",(dialog,which)->open(activity,release.downloadUrl))
                .setNegativeButton("Позже",null);
        if(!release.rustoreUrl.isEmpty())builder.setNeutralButton("RuStore",
                (dialog,which)->open(activity,release.rustoreUrl));
        builder.show();
    }

    static void open(Activity activity,String url){
        // Without an app to handle the link, the user gets a notice instead of a crash.
        try{activity.startActivity(UpdateLinks.view(url));}
        catch(ActivityNotFoundException error){
            toast(activity,"Нет приложения для открытия ссылки");
        }
    }

    private static void toast(Activity activity,String text){
        Toast.makeText(activity,text,Toast.LENGTH_LONG).show();
    }
}
