/*
 * Groups static helpers: a page layout for PdfDocument output, alarm scheduling through
 * AlarmManager, file copying, a position-dependent character substitution and its counterpart, and
 * small preference, file name, button tint and vibration utilities. The PDF helpers use a header
 * block at the top, a footer rule with season text at the bottom and body lines between y 735 and
 * 45; drawWrappedText walks down that band, calls drawPageBreak whenever it runs out, and returns
 * the next free y. scheduleAlarm and cancelAlarm must build the same PendingIntent from the same
 * id and type for a cancel to reach a scheduled alarm.
 */
package com.lorridex.misrecetas;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.misrecetas.trial.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.StringTokenizer;

import pdf.PdfDocument;

class RecipeUtils {

    /**
     * Draws the top block of a page: logo at (50, 770), title at size 20 and author at size 10
     * both at x 130, and a rule across x 50–550 at y 760; after a page break drawWrappedText
     * resumes body text at 735, below this block.
     */
    static void drawHeader(PdfDocument pdf, Bitmap logo, String titulo, String autor) {
        pdf.drawImage(50, 770, logo);
        pdf.drawText(130, 790, 20, titulo);
        pdf.drawText(130, 770, 10, autor);
        pdf.drawLine(50, 760, 550, 760);
    }

    /**
     * Closes the current page with the rule and season text at y 20–30, then opens a new page with
     * the same block drawHeader draws. This must stay in step with drawFooter and drawHeader so
     * every page looks alike.
     */
    static void drawPageBreak(PdfDocument pdf, Bitmap logo, String titulo, String autor, String temporada) {
        pdf.drawLine(50, 30, 550, 30);
        pdf.drawText(210, 20, 8, temporada);
        pdf.newPage();
        pdf.drawImage(50, 770, logo);
        pdf.drawText(130, 790, 20, titulo);
        pdf.drawText(130, 770, 10, autor);
        pdf.drawLine(50, 760, 550, 760);
    }

    /**
     * drawWrappedText draws a footer only when it breaks a page, so the page it ends on has none
     * until this is called.
     */
    static void drawFooter(PdfDocument pdf, String temporada) {
        pdf.drawLine(50, 30, 550, 30);
        pdf.drawText(210, 20, 8, temporada);
    }

    /**
     * Writes texto as body lines at x 60, size 12, 15 units apart starting at y, wrapping each
     * paragraph to maxCaracter characters, and returns the y for the next line. After any line
     * that leaves y at 45 or below it draws a footer, opens a new page with the header and
     * continues at 735; a line drawn at y 60 leaves y 45, which triggers the break. The returned y
     * may therefore be on a later page than where the call started.
     */
    static int drawWrappedText(PdfDocument pdf, String texto, int y, Bitmap logo, String titulo, String autor, String temporada, int maxCaracter) {

        String preparar;
        String imprimir;

        // Parentheses are swapped for angle brackets so neither reaches drawText.
        preparar = texto.replaceAll("[(]", "<");
        preparar = preparar.replaceAll("[)]", ">");
        // Line feeds and carriage returns both become '*', which marks a line break from here on:
        // a \r\n pair yields an empty line between, and a '*' already present in the text also
        // breaks the line there.
        preparar = preparar.replaceAll("[\n\r]", "*");

        // Each pass takes the text before the next '*', wraps it and draws its pieces; an empty
        // paragraph still uses one line of height, because the final draw and step below always
        // run.
        while ((preparar.indexOf("*")) != -1) {
            imprimir = preparar.substring(0, preparar.indexOf("*"));
            preparar = preparar.substring(preparar.indexOf("*") + 1);
            imprimir = wrapText(imprimir, maxCaracter);
            // wrapText marks its own breaks with '*' too, so this inner loop draws every piece but
            // the last, which is drawn after it.
            while (imprimir.indexOf("*") != -1) {
                String linea = imprimir.substring(0, imprimir.indexOf("*"));
                imprimir = imprimir.substring(imprimir.indexOf("*") + 1);
                pdf.drawText(60, y, 12, linea);
                y = y - 15;
                if (y <= 45) {
                    drawPageBreak(pdf, logo, titulo, autor, temporada);
                    y = 735;
                }
            }
            pdf.drawText(60, y, 12, imprimir);
            y = y - 15;
            if (y <= 45) {
                drawPageBreak(pdf, logo, titulo, autor, temporada);
                y = 735;
            }
        }
        // Text after the last break, or the whole text when it has none, is handled the same way;
        // an empty remainder draws nothing, so a trailing newline adds no extra line.
        if (preparar.length() != 0) {
            imprimir = wrapText(preparar, maxCaracter);
            while (imprimir.indexOf("*") != -1) {
                String linea = imprimir.substring(0, imprimir.indexOf("*"));
                imprimir = imprimir.substring(imprimir.indexOf("*") + 1);
                pdf.drawText(60, y, 12, linea);
                y = y - 15;
                if (y <= 45) {
                    drawPageBreak(pdf, logo, titulo, autor, temporada);
                    y = 735;
                }
            }
            pdf.drawText(60, y, 12, imprimir);
            y = y - 15;
            if (y <= 45) {
                drawPageBreak(pdf, logo, titulo, autor, temporada);
                y = 735;
            }
        }
        return y;
    }

    /**
     * Greedy word wrap: splits on spaces, appends each word plus one space, and inserts '*' before
     * a word whenever its length plus the characters already on the line exceeds maxCaracter. With
     * maxCaracter 10, "abc defg hij" counts 4, then 9, and hij would make 12, so the result is
     * "abc defg *hij ". Runs of spaces collapse, each line keeps a trailing space, a long word is
     * never split, and a first word longer than maxCaracter gets a leading '*' that becomes an
     * empty line.
     */
    private static String wrapText(String texto, int maxCaracter) {
        StringTokenizer tok = new StringTokenizer(texto, " ");
        StringBuilder output = new StringBuilder(texto.length());
        int lenSoFar = 0;

        while (tok.hasMoreTokens()) {
            String palabra = tok.nextToken();
            if (palabra.length() + lenSoFar > maxCaracter) {
                output.append("*");
                lenSoFar = 0;
            }
            output.append(palabra);
            output.append(" ");
            lenSoFar += palabra.length() + 1;
        }
        return output.toString();

    }

    /**
     * Sets a one-shot wake-up alarm for date dia and time hora that broadcasts to the receiver
     * chosen by tipo (1 to 4), with idalarma as the request code. dia is read by fixed offsets as
     * day at 0, month at 3 and four-digit year at 6, and hora as hours at 0 and minutes at 3, so
     * separators can be any character, but shorter strings or non-digits make the parsing throw.
     */
    static void scheduleAlarm(int idalarma, int tipo, String dia, String hora, Context allContext) {

        PendingIntent pendingIntent_alarma = null;

        switch (tipo){
            case 1:
                Intent intentReceiver = new Intent(allContext, ReceiverBackup.class);
                // The request code and receiver class identify this PendingIntent; cancelAlarm
                // rebuilds it from the same pair, and scheduling again with the same pair replaces
                // the earlier alarm.
                pendingIntent_alarma = PendingIntent.getBroadcast(allContext, idalarma, intentReceiver, PendingIntent.FLAG_IMMUTABLE);
                break;
            case 2:
                Intent intentreceivermis = new Intent(allContext, ReceiverSincroniza.class);
                pendingIntent_alarma = PendingIntent.getBroadcast(allContext, idalarma, intentreceivermis, PendingIntent.FLAG_IMMUTABLE);
                break;
            case 3:
                Intent intentReceiverSos = new Intent(allContext, ReceiverBackupSos.class);
                pendingIntent_alarma = PendingIntent.getBroadcast(allContext, idalarma, intentReceiverSos, PendingIntent.FLAG_IMMUTABLE);
                break;
            case 4:
                Intent intentreceiversossincro = new Intent(allContext, ReceiverSincronizaSos.class);
                pendingIntent_alarma = PendingIntent.getBroadcast(allContext, idalarma, intentreceiversossincro, PendingIntent.FLAG_IMMUTABLE);
                break;
            default:
                pendingIntent_alarma = PendingIntent.getBroadcast(allContext, idalarma, null, PendingIntent.FLAG_IMMUTABLE);
                break;
        }

        Calendar calNow = Calendar.getInstance();
        Calendar calSet = Calendar.getInstance();

        //Misma fecha para que poder calcular diferencia de horas
        int diaMes = Integer.parseInt(dia.substring(0, 2));
        int mes = Integer.parseInt(dia.substring(3, 5));
        int anio = Integer.parseInt(dia.substring(6, 10));
        // clear drops the current time of day, leaving local midnight of the given date; Calendar
        // months are zero-based, hence mes - 1.
        calSet.clear();
        calSet.set(anio, mes - 1, diaMes);

        // Whole seconds from now to that midnight, negative when the date has passed.
        long mDiffSegundos = (calSet.getTimeInMillis() - calNow.getTimeInMillis()) / 1000;

        // Seconds after midnight for hora; "07:30" gives 7 × 3600 + 30 × 60 = 27000.
        int mAddSeconds = (Integer.parseInt(hora.substring(0,2)))*3600+(Integer.parseInt(hora.substring(3,5)))*60;
        long mSetTimeBase = System.currentTimeMillis();
        calSet = Calendar.getInstance();

        // The target is rebuilt as now plus the day offset plus the time offset, which lands on
        // the requested date and time to within the second lost by the division above.
        calSet.setTimeInMillis(mSetTimeBase);
        calSet.add(Calendar.SECOND, (int) mDiffSegundos);
        calSet.add(Calendar.SECOND, mAddSeconds);

        AlarmManager am = (AlarmManager) allContext.getSystemService(Context.ALARM_SERVICE);
        long mTimeInMillis = calSet.getTimeInMillis();

        if (am != null) {
            // RTC_WAKEUP counts wall-clock time and wakes the device; setAndAllowWhileIdle lets
            // the alarm fire during Doze at the cost of less exact timing.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mTimeInMillis, pendingIntent_alarma);
        }

    }

    /**
     * Cancels the alarm that scheduleAlarm set with the same idalarma and tipo: it rebuilds a
     * matching PendingIntent, removes it from AlarmManager, then cancels the PendingIntent itself.
     * A different id or type matches nothing and leaves the scheduled alarm in place.
     */
    static void cancelAlarm(int idalarma, int tipo, Context allContext) {

        PendingIntent pendingIntent_alarma = null;

        switch (tipo){
            case 1:
                Intent intentReceiver = new Intent(allContext, ReceiverBackup.class);
                pendingIntent_alarma = PendingIntent.getBroadcast(allContext, idalarma, intentReceiver, PendingIntent.FLAG_IMMUTABLE);
                break;
            case 2:
                Intent intentreceivermis = new Intent(allContext, ReceiverSincroniza.class);
                pendingIntent_alarma = PendingIntent.getBroadcast(allContext, idalarma, intentreceivermis, PendingIntent.FLAG_IMMUTABLE);
                break;
            case 3:
                Intent intentReceiverSos = new Intent(allContext, ReceiverBackupSos.class);
                pendingIntent_alarma = PendingIntent.getBroadcast(allContext, idalarma, intentReceiverSos, PendingIntent.FLAG_IMMUTABLE);
                break;
            case 4:
                Intent intentreceiversossincro = new Intent(allContext, ReceiverSincronizaSos.class);
                pendingIntent_alarma = PendingIntent.getBroadcast(allContext, idalarma, intentreceiversossincro, PendingIntent.FLAG_IMMUTABLE);
                break;
            default:
                pendingIntent_alarma = PendingIntent.getBroadcast(allContext, idalarma, null, PendingIntent.FLAG_IMMUTABLE);
                break;
        }

        AlarmManager am = (AlarmManager) allContext.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pendingIntent_alarma);
        }
        pendingIntent_alarma.cancel();
    }

    /**
     * Overwrites destino with the bytes of origen, copied 1 KB at a time. Both files are closed
     * even when the copy fails.
     */
    static void copyFile(File origen, File destino) throws IOException {
        try (InputStream in = new FileInputStream(origen);
             OutputStream out = new FileOutputStream(destino)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, ending the loop; only the len bytes actually read
            // are written.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    // Sustitucion dependiente de la posicion; inversa de unmapChar
    private static String remapChar(String c, int len, int offs2) {

        // A character found in origen is replaced from destino at a shifted index wrapped modulo
        // 68; any other character is returned unchanged.
        String origen = "FGHIJ56). ,QRST7890rstuv_wxyzUVWXYZabcd1234DMNOPhijkABCKLlmnopqEefg-";
        String destino = "abtuvwPQRSTUcdOWXs789.,VxYZ123noDEFGghijpqIJ456-ryzABCklmKH_0 efLMN)";

        if (origen.contains(c)) {
            // The index of c is shifted back by the string length plus the character's position.
            // Java's % keeps the sign, so a non-positive difference is lifted by 68 and reduced
            // again: index 10 in a 5-character string at position 2 gives 3, and at position 8
            // gives -3, which becomes 65.
            int c2 = (origen.indexOf(c) - len - offs2) % 68;
            if ((origen.indexOf(c) - len - offs2) <= 0) {
                c2 = c2 + 68;
            }
            c2 = c2 % 68;
            c = destino.substring(c2, c2 + 1);
        }
        return c;
    }

    /**
     * Passes each character through remapChar with the full length and its own index, so one
     * character maps differently at different positions and in strings of different lengths; the
     * output keeps the input's length, null returns null, and an empty string returns empty.
     */
    static String remapString(String str) {
        always:
        {
            if (str != null) {
                String resultado = "";
                for (int c = 0; c < str.length(); c++) {
                    if (c == 0) {
                        resultado = RecipeUtils.remapChar(str.substring(c, c + 1), str.length(), (c));
                    }
                    else {
                        resultado = resultado + RecipeUtils.remapChar(str.substring(c, c + 1), str.length(), (c));
                    }
                }
                str = resultado;
            }
            else {
                break always;
            }
        }
        return str;
    }

    // Sustitucion dependiente de la posicion; inversa de remapChar
    private static String unmapChar(String c, int len, int offs2) {

        String origen = "abtuvwPQRSTUcdOWXs789.,VxYZ123noDEFGghijpqIJ456-ryzABCklmKH_0 efLMN)";
        String destino = "FGHIJ56). ,QRST7890rstuv_wxyzUVWXYZabcd1234DMNOPhijkABCKLlmnopqEefg-";

        if (origen.contains(c)) {
            // Shifts forward by the same length plus position that remapChar shifts back, then
            // looks up the other table; index 3 in a 5-character string at position 2 gives 10.
            int c2 = (origen.indexOf(c) + len + offs2) % 68;
            c = destino.substring(c2, c2 + 1);
        }
        return c;
    }

    /**
     * Mirrors remapString with unmapChar; remapping keeps the length, so both use the same shift
     * at each position.
     */
    static String unmapString(String str) {
        always:
        {
            if (str != null) {
                String resultado = "";
                for (int c = 0; c < str.length(); c++) {
                    if (c == 0) {
                        resultado = RecipeUtils.unmapChar(str.substring(c, c + 1), str.length(), (c));
                    }
                    else {
                        resultado = resultado + RecipeUtils.unmapChar(str.substring(c, c + 1), str.length(), (c));
                    }
                }
                str = resultado;
            }
            else {
                break always;
            }
        }
        return str;
    }

    static void setSincroFlag(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sharedPref.edit();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reads in this process see true immediately.
        ed.putBoolean("isSincro", true);
        ed.apply();
    }

    /**
     * Replaces spaces, slashes, asterisks, commas, periods, colons and semicolons with underscores
     * and an acute accent with an apostrophe, so "Tarta 2.0" becomes "Tarta_2_0"; other characters
     * pass through, and a null argument throws NullPointerException.
     */
    static String sanitizeFileName(String backFile) {
        //Eliminar caracteres peligrosos para el nombre del fichero (Mantenemos los guiones bajos _)
        backFile = backFile.replace(" ", "_");
        backFile = backFile.replace( "/", "_");
        backFile = backFile.replace("*", "_");
        backFile = backFile.replace(",", "_");
        backFile = backFile.replace(".", "_");
        backFile = backFile.replace(":", "_");
        backFile = backFile.replace(";", "_");
        backFile = backFile.replace("\u00b4", "'");
        return backFile;
    }

    static void setFabColor(Context context, int color, FloatingActionButton fab) {
        // Codes 1 to 6 pick ColFab01 to ColFab06; any other value leaves the button's tint as it
        // was.
        switch (color) {
            case 1:
                fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ColFab01));
                break;
            case 2:
                fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ColFab02));
                break;
            case 3:
                fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ColFab03));
                break;
            case 4:
                fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ColFab04));
                break;
            case 5:
                fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ColFab05));
                break;
            case 6:
                fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ColFab06));
                break;
        }
    }

    static void vibrate(Context context) {
        // VibrationEffect exists from API 26 (O), so older devices use the plain duration call;
        // both vibrate for 10 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(10);
        }
    }
}
