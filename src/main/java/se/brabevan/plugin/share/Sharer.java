/*
 * Opens Android chooser dialogs so other apps can view or share a PDF report, a picture or a text
 * file. Each path becomes a Uri through getUriFromFile, which uses the FileProvider authority
 * given at construction on newer API levels. The read-permission flag lets the chosen app open
 * that Uri. MailReport resolves a bare name against the public Documents directory, while the
 * other methods take full paths.
 */
package se.brabevan.plugin.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;

public final class Sharer {
    private final Context context;

    private final String authority;

    public Sharer(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    /**
     * Takes a full path, such as /storage/x/report.pdf, and lets the user pick an app that views
     * PDFs.
     */
    public void ViewReport(String filePath) {
        File file = new File(filePath);
        Uri uri = getUriFromFile(file);

        Intent target = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/pdf");
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.putExtra(Intent.EXTRA_STREAM,uri);

        Intent intent = Intent.createChooser(target,"Open with");
        context.startActivity(intent);
    }

    // Content URIs via FileProvider from API 24 on, plain file URIs before
    private  Uri getUriFromFile(File file){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.w("jry","Bigger than 23 ");

            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority.
            return  FileProvider.getUriForFile(context, authority, file);

        } else {
            Log.w("jry","Smaller than 24 ");

            return Uri.fromFile(file);
        }
    }

   /**
    * filePath is a name relative to the public Documents directory, so "report.pdf" becomes
    * <Documents>/report.pdf.
    */
   public void MailReport(String filePath)  {

       String reportPath = Environment
               .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();

       Uri uri = getUriFromFile(new File(reportPath + '/' + filePath));

        Intent intent = new Intent(Intent.ACTION_SEND)
                .setDataAndType(uri, "application/pdf");

        // ACTION_SEND takes the stream as a single Uri; receiving apps read no list here.
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent,"Open with"));
    }




    public void xSharePicture(String filePath) {

        // The string is parsed as a Uri without conversion, so it should already be a content or
        // file Uri rather than a bare path.
        Uri pictureUri = Uri.parse(filePath);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, pictureUri);
        context.startActivity(Intent.createChooser(share,"Share via"));
    }

    public void SharePicture(String filePath) {


        File file = new File(filePath);
        Log.w("jry","share path: "+filePath);

        Uri uri = getUriFromFile(file);

        // The MIME type is always image/png, whatever the file's real format.
        Intent target = new Intent(Intent.ACTION_SEND)
                .setDataAndType(uri, "image/png");
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.putExtra(Intent.EXTRA_STREAM,uri);

        Intent intent = Intent.createChooser(target,"Share via");
        context.startActivity(intent);

    }

    /**
     * Returns the public Downloads directory path, which callers can join with a file name before
     * calling a method that takes a full path.
     */
    public String getPath(){
       return Environment
               .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

    }

    public void ShareTextFile(String filePath) {

        File file = new File(filePath);

        Uri uri = getUriFromFile(file);

        // Only the type is set, so the Uri reaches the receiving app solely through EXTRA_STREAM.
        Intent target = new Intent(Intent.ACTION_SEND)
                .setType("text/plain");
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.putExtra(Intent.EXTRA_STREAM,uri);

        Intent intent = Intent.createChooser(target,"Share via");
        context.startActivity(intent);
    }

}
