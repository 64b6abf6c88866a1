/*
 * Serializes a flat list of setting elements, each a name and value pair, either to a file or to a
 * string. Callers first fill the YouTube, Facebook and logo fields through the setters. Each
 * generate method then adds values read from the device at call time: display height, width and
 * density, the Android release string, and a language name. generateXml takes the language code
 * from default shared preferences, while generateXmlString receives it as an argument. Both map
 * the code through the same switch into the language field and emit the same settings in the same
 * order.
 */
package com.beldeza.Utils;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class SettingsGenerator {
    /**
     * Channel names meant for setYouTubeChannel. gChannel starts as CHANNEL_AXI and is written
     * verbatim as the youtubeChannel setting.
     */
    public static final String CHANNEL_USER = "user";
    public static final String CHANNEL_AXI = "axi";
    private String gChannel = CHANNEL_AXI;
    /**
     * The tokens start as null. String.valueOf writes an unset token as the four-letter text null
     * rather than failing.
     */
    private String gToken;
    private String gRefreshToken;
    private String fToken;
    /**
     * Each generate call overwrites this field with the mapped language name.
     */
    private String language = "";
    private String logo = "";
    private String logoCharget = "";


    /**
     * Of these flags, only addToYouTube feeds the generated output. The collection and Facebook
     * settings are written as a constant false.
     */
    private boolean addToCollection = false;
    private boolean addToYouTube = false;
    private boolean addToFacebook = false;

    /**
     * null is turned into an empty string, so the logo attribute always receives a string.
     */
    public void setLogoID(String logoName) {
        if (logoName != null)
            this.logo = logoName;
        else
            this.logo = "";
    }

    public void setYouTubeChannel(String gChannel) {
        this.gChannel = gChannel;
    }

    /**
     * The context supplies the display, density and shared preferences. The target file is created
     * or truncated, and any failure surfaces as a RuntimeException.
     */
    public void generateXml(String filename, Context context) {
        // Width and height come from the default display, and density comes from the resources'
        // display metrics. All three are read once per call.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        float metricScale = context.getResources().getDisplayMetrics().density;

        int w = display.getWidth();
        int h = display.getHeight();

        XmlSerializer serializer = Xml.newSerializer();
        File xmlfile = new File(filename);
        try {
            // The result and any failure are ignored here; the FileOutputStream below creates the
            // file itself and reports a real failure.
            xmlfile.createNewFile();
        } catch (IOException ignored) {
        }


        FileOutputStream fileos = null;
        try {
            fileos = new FileOutputStream(xmlfile);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }

        try {
            serializer.setOutput(fileos, "UTF-8");
            // Passing null for encoding and standalone leaves both out of the declaration, unlike
            // generateXmlString.
            serializer.startDocument(null, null);

            serializer.text("\n");
            serializer.startTag("", "settings");


            //addToCollection
            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "addToCollection");
            // This is a constant; the addToCollection field is not read here.
            serializer.attribute("", "value", "false");
            serializer.endTag("", "setting");

            //addToYouTube
            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "addToYouTube");
            // String.valueOf turns the flag into the text true or false.
            serializer.attribute("", "value", String.valueOf(addToYouTube));
            serializer.endTag("", "setting");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "youtube_token");
            // An unset token is written as the text null.
            serializer.attribute("", "value", String.valueOf(gToken));
            serializer.endTag("", "setting");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "youtube_refresh_token");
            serializer.attribute("", "value", String.valueOf(gRefreshToken));
            serializer.endTag("", "setting");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "youtubeChannel");
            serializer.attribute("", "value", gChannel);
            serializer.endTag("", "setting");

            //addToFacebook
            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "addToFacebook");
            // As with addToCollection, this value is a constant, not the addToFacebook field.
            serializer.attribute("", "value", "false");
            serializer.endTag("", "setting");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "FacebookToken");
            serializer.attribute("", "value", String.valueOf(fToken));
            serializer.endTag("", "setting");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "logo");
            serializer.attribute("", "value", logo);
            serializer.endTag("", "setting");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "chargedlogo");
            // This value is set only through setLogoCharget, which, unlike setLogoID, stores null
            // as given.
            serializer.attribute("", "value", logoCharget);
            serializer.endTag("", "setting");


            //language
            serializer.text("\n");
            // If langInterface is missing, the code default falls through to english.
            String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("langInterface", "default");

            // ru maps to russian and cn maps to chinese. en and every other code map to english.
            switch (lang) {
                case "ru":
                    language = "russian";
                    break;
                case "cn":
                    language = "chinese";
                    break;
                case "en":
                    language = "english";
                    break;
                default:
                    language = "english";
                    break;
            }

            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "language");
            serializer.attribute("", "value", language);
            serializer.endTag("", "setting");

            //screenResolution
            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "screenResolution");
            // The order is height, then width, then density: 1920, 1080 and 3.0 give
            // 1920x1080x3.0.
            serializer.attribute("", "value", String.valueOf(h) + "x" + String.valueOf(w) + "x" + String.valueOf(metricScale));
            serializer.endTag("", "setting");

            //androidVersion
            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "androidVersion");
            // This is the user-visible Android release string of the running device.
            serializer.attribute("", "value", String.valueOf(Build.VERSION.RELEASE));
            serializer.endTag("", "setting");


            serializer.text("\n");
            serializer.endTag("", "settings");
            serializer.text("\n");

            serializer.endDocument();

            // Flushing moves buffered XML into the stream before the explicit close.
            serializer.flush();

            fileos.close();

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // This runs on every path, so the stream is closed even when serialization fails.
                fileos.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Takes the language code from the caller instead of preferences. lang must not be null,
     * because switching on a null String throws. Failures are logged and then rethrown unchecked.
     */
    public String generateXmlString(String lang, Context context) {
        // Takes the same display readings as generateXml, so both outputs describe the same
        // screen.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        float metricScale = context.getResources().getDisplayMetrics().density;

        int w = display.getWidth();
        int h = display.getHeight();

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();

        try {
            serializer.setOutput(stringWriter);
            // Unlike the file version, the declaration here names UTF-8 and marks the document
            // standalone.
            serializer.startDocument("UTF-8", true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.text("\n");
            serializer.startTag("", "settings");


            //addToCollection
            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "addToCollection");
            serializer.attribute("", "value", "false");
            serializer.endTag("", "setting");

            //addToYouTube
            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "addToYouTube");
            serializer.attribute("", "value", String.valueOf(addToYouTube));
            serializer.endTag("", "setting");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "youtube_token");
            serializer.attribute("", "value", String.valueOf(gToken));
            serializer.endTag("", "setting");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "youtube_refresh_token");
            serializer.attribute("", "value", String.valueOf(gRefreshToken));
            serializer.endTag("", "setting");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "youtubeChannel");
            serializer.attribute("", "value", gChannel);
            serializer.endTag("", "setting");

            //addToFacebook
            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "addToFacebook");
            // String.valueOf(false) yields the same text false that the file version writes.
            serializer.attribute("", "value", String.valueOf(false));
            serializer.endTag("", "setting");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "FacebookToken");
            serializer.attribute("", "value", String.valueOf(fToken));
            serializer.endTag("", "setting");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "logo");
            serializer.attribute("", "value", logo);
            serializer.endTag("", "setting");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "chargedlogo");
            serializer.attribute("", "value", logoCharget);
            serializer.endTag("", "setting");

            //language
            serializer.text("\n");

            // This is the same mapping as generateXml, so cn gives chinese and fr gives english.
            switch (lang) {
                case "ru":
                    language = "russian";
                    break;
                case "cn":
                    language = "chinese";
                    break;
                case "en":
                    language = "english";
                    break;
                default:
                    language = "english";
                    break;
            }

            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "language");
            serializer.attribute("", "value", language);
            serializer.endTag("", "setting");

            //screenResolution
            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "screenResolution");
            serializer.attribute("", "value", String.valueOf(h) + "x" + String.valueOf(w) + "x" + String.valueOf(metricScale));
            serializer.endTag("", "setting");

            //androidVersion
            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "setting");
            serializer.attribute("", "name", "androidVersion");
            serializer.attribute("", "value", String.valueOf(Build.VERSION.RELEASE));
            serializer.endTag("", "setting");


            serializer.text("\n");
            serializer.endTag("", "settings");
            serializer.text("\n");

            serializer.endDocument();


        } catch (Exception ex) {
            Logger.i(ex.toString());
            throw new RuntimeException(ex);
        }

        // This line is reached only when every serializer call succeeded.
        return stringWriter.toString();
    }


    public boolean getAddToCollection() {
        return addToCollection;
    }

    /**
     * The setters only store values. Each generate call reads the fields fresh, so setters must
     * run before generation for their values to appear.
     */
    public void setAddToCollection(boolean addToCollection) {
        this.addToCollection = addToCollection;
    }

    public boolean getAddToYouTube() {
        return addToYouTube;
    }

    public void setAddToYouTube(boolean addToYouTube) {
        this.addToYouTube = addToYouTube;
    }

    public boolean getAddToFacebook() {
        return addToFacebook;
    }

    public void setAddToFacebook(boolean addToFacebook) {
        this.addToFacebook = addToFacebook;
    }

    /**
     * Tokens are stored as given and written through String.valueOf.
     */
    public void setYouTubeToken(String gToken) {
        this.gToken = gToken;
    }

    public void setFacebookToken(String fToken) {
        this.fToken = fToken;
    }

    public void setYouTubeTokenRefresh(String youTubeRefreshToken) {
        gRefreshToken = youTubeRefreshToken;
    }

    public void setLogoCharget(String logoCharget) {
        this.logoCharget = logoCharget;
    }
}
