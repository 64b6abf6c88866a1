/*
 * Builds the XML script that describes a slideshow video: output name, resolution, transition,
 * timing, music, logo placement and an ordered list of images. The constructor turns numeric
 * choices into the text tokens the script uses. It also replaces each image path with the MD5 hex
 * of the file's content plus its lower-cased extension, and the setters can overwrite any of these
 * values afterwards. generateXml writes the script to a file and generateXmlString returns it as
 * text; both emit the same elements in the same order and read the logo attributes from static
 * fields of AmemApp at call time. Both trim the stored output name in place and fill it with a
 * timestamped default when blank, so later calls reuse that name.
 */
package com.beldeza.Utils;

import android.util.Xml;

import com.beldeza.AmemApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class ScriptGenerator {
    private String outputVideoName;
    private final int widthValue;
    private final int heightValue;
    /**
     * Image entries in script order; an entry's position becomes its id attribute when the script
     * is written.
     */
    private final List<String> images = new ArrayList<String>();
    /**
     * These token fields are written verbatim as attribute values, so whatever the constructor or
     * a setter stores is what appears in the script.
     */
    private String timeType;
    private int timeValue;
    private String transitionType;
    private String musicType;
    private String musicFilename;


    /**
     * timeType and transitionType are numeric codes. musicName must not be null, since it is
     * compared with equals, and an empty name means no music.
     */
    public ScriptGenerator(String videoName, int widthValue, int heightValue, List<String> imagesFiles,
                           int timeType, int timeValue, int transitionType, boolean musicFromDevice, String musicName) {
        this.outputVideoName = videoName;
        this.widthValue = widthValue;
        this.heightValue = heightValue;

        images.clear();
        for (String imagesFile : imagesFiles) {
            try {
                File file = new File(imagesFile);
                String filename = file.getName();
                // The extension runs from the last dot, so Photo.JPG gives .jpg. A name with no
                // dot makes substring(-1) throw, and the empty catch below then drops that image,
                // as it does for any file that cannot be read.
                String filenameExt = filename.substring(filename.lastIndexOf('.')).toLowerCase(Locale.getDefault());
                // Entries depend on content rather than name, so two copies of the same photo
                // under different names produce the same entry: 32 hex digits followed by the
                // extension.
                String filedataHash = getMD5Checksum(file.getPath());
                String filedataHashWithExt = filedataHash + filenameExt;
                images.add(filedataHashWithExt);
            } catch (Exception ignored) {
            }
        }

        // The codes line up with TimeType ordinals: 0 gives PerPhoto, 1 and 2 both give
        // PerTotalLength, and any other value gives None.
        if (timeType == ScriptGenerator.TimeType.PerPhoto.ordinal()) {
            this.timeType = "PerPhoto";
        } else if (timeType == ScriptGenerator.TimeType.PerTotalLength.ordinal()) {
            this.timeType = "PerTotalLength";
        } else if (timeType == 2) {
            this.timeType = "PerTotalLength";
        } else {
            this.timeType = "None";
        }
        this.timeValue = timeValue;

        // Codes 0 through 11 each select a named transition; any other value, including a negative
        // one, falls to None.
        switch (transitionType) {
            case 0:
                this.transitionType = "SlideDown";
                break;
            case 1:
                this.transitionType = "SlideUp";
                break;
            case 2:
                this.transitionType = "SlideLeft";
                break;
            case 3:
                this.transitionType = "SlideRight";
                break;
            case 4:
                this.transitionType = "PushDown";
                break;
            case 5:
                this.transitionType = "PushUp";
                break;
            case 6:
                this.transitionType = "PushLeft";
                break;
            case 7:
                this.transitionType = "PushRight";
                break;
            case 8:
                this.transitionType = "Dissolve";
                break;
            case 9:
                this.transitionType = "BarnIn";
                break;
            case 10:
                this.transitionType = "BarnOut";
                break;
            case 11:
                this.transitionType = "Random";
                break;
            default:
                this.transitionType = "None";
                break;
        }


        // A nonempty name gives Client when the file comes from the device and Collection
        // otherwise. The filename is stored in every case, so None is written with an empty
        // filename attribute.
        if (!musicName.equals(""))
            if (musicFromDevice)
                this.musicType = "Client";
            else
                this.musicType = "Collection";
        else
            this.musicType = "None";

        this.musicFilename = musicName;
    }

    /**
     * Hex-encodes the digest at two lower-case digits per byte, so an MD5 result always becomes 32
     * characters. Any failure to open or read the file propagates to the caller.
     */
    public static String getMD5Checksum(String filename) throws Exception {
        byte[] b = createChecksum(filename);
        String result = "";

        for (byte aB : b) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps the leading zero: byte
            // 0x0A gives 10+256=266, hex 10a, kept as 0a; byte -1 masks to 255, 511 is 1ff, kept
            // as ff.
            result += Integer.toString((aB & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    /**
     * Streams the file through MD5 in 1024-byte chunks, so a large image is never held in memory
     * at once.
     */
    private static byte[] createChecksum(String filename) throws Exception {
        InputStream fis = new FileInputStream(filename);

        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;
        try {
            do {
                numRead = fis.read(buffer);
                // read returns -1 at end of stream and may return 0. Only positive counts update
                // the digest, and only -1 ends the loop.
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
        } finally {
            // The finally block closes the stream even when read throws.
            fis.close();
        }
        return complete.digest();
    }

    /**
     * Creates or truncates the target file. An open failure or any serializer error reaches the
     * caller as a RuntimeException.
     */
    public void generateXml(String filename) {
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
            // Passing null for both encoding and standalone leaves them out of the XML
            // declaration, unlike generateXmlString.
            serializer.startDocument(null, null);

            // The newline and tab text nodes lay the document out by hand, one element per line.
            serializer.text("\n");
            serializer.startTag("", "script");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "output");

            // This mutates the field. A null name throws here, and the outer catch rethrows it
            // unchecked.
            outputVideoName = outputVideoName.trim();
            if (outputVideoName.equals(""))
                outputVideoName = "Slideshow " + new SimpleDateFormat("dd/MM-hh:mm:ss", Locale.getDefault()).format(new Date());
            
            serializer.attribute("", "name", outputVideoName);

            serializer.endTag("", "output");


            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "resolution");
            serializer.attribute("", "width", String.valueOf(widthValue));
            serializer.attribute("", "height", String.valueOf(heightValue));
            serializer.endTag("", "resolution");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "transition");
            serializer.attribute("", "type", transitionType);
            serializer.endTag("", "transition");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "time");
            serializer.attribute("", "type", timeType);
            serializer.attribute("", "value", String.valueOf(timeValue));
            serializer.endTag("", "time");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "music");
            serializer.attribute("", "from", musicType);
            serializer.attribute("", "filename", musicFilename);
            serializer.endTag("", "music");

            serializer.text("\n");
            serializer.text("\t");
            serializer.startTag("", "logo");
            // These AmemApp fields are read during the call, so changes made after construction
            // still reach the script.
            serializer.attribute("", "x-pos", AmemApp.logoX);
            serializer.attribute("", "y-pos", AmemApp.logoY);
            serializer.attribute("", "scale-width", AmemApp.logoSW);
            serializer.attribute("", "scale-height", AmemApp.logoSH);
            serializer.attribute("", "opacity", AmemApp.logoO);
            serializer.attribute("", "angle", AmemApp.logoA);
            serializer.endTag("", "logo");

            serializer.text("\n");
            // ids run from 0 to n-1 in list order, so constructor entries come before those added
            // through addImage.
            for (int i = 0; i < images.size(); i++) {
                serializer.text("\t");
                serializer.startTag("", "image");
                serializer.attribute("", "id", String.valueOf(i));
                serializer.attribute("", "filename", images.get(i));
                serializer.endTag("", "image");
                serializer.text("\n");
            }

            serializer.endTag("", "script");
            serializer.text("\n");

            serializer.endDocument();

            // Flushing pushes buffered output into the stream before it is closed.
            serializer.flush();

            fileos.close();

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // This runs on every path, so the stream is closed even when serialization fails
                // partway.
                fileos.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Produces the same elements as generateXml but returns them as a string, with a declaration
     * naming UTF-8 and standalone. Serializer IOExceptions propagate unchanged.
     */
    public String generateXmlString() throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        Writer stringWriter = new StringWriter();

        serializer.setOutput(stringWriter);
        serializer.startDocument("UTF-8", true);
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.text("\n");
        serializer.startTag("", "script");
        serializer.text("\n");
        serializer.text("\t");
        serializer.startTag("", "output");

        try {
            // A null name throws a NullPointerException here, which the IllegalArgumentException
            // handler below does not catch.
            outputVideoName = outputVideoName.trim();
            if (outputVideoName.equals(""))
                outputVideoName = "Slideshow " + new SimpleDateFormat("dd/MM-hh:mm:ss", Locale.getDefault()).format(new Date());
            serializer.attribute("", "name", outputVideoName);

        } catch (IllegalArgumentException ex) {
            // If the serializer rejects the name as an attribute value, a timestamped default
            // replaces it, both in the field and in the output.
            outputVideoName = "Slideshow " + new SimpleDateFormat("dd/MM-hh:mm:ss", Locale.getDefault()).format(new Date());
            serializer.attribute("", "name", outputVideoName);
        }
            

        serializer.endTag("", "output");

        serializer.text("\n");
        serializer.text("\t");
        serializer.startTag("", "resolution");
        serializer.attribute("", "width", String.valueOf(widthValue));
        serializer.attribute("", "height", String.valueOf(heightValue));
        serializer.endTag("", "resolution");


        serializer.text("\n");
        serializer.text("\t");
        serializer.startTag("", "transition");
        serializer.attribute("", "type", transitionType);
        serializer.endTag("", "transition");

        serializer.text("\n");
        serializer.text("\t");
        serializer.startTag("", "time");
        serializer.attribute("", "type", timeType);
        serializer.attribute("", "value", String.valueOf(timeValue));
        serializer.endTag("", "time");

        serializer.text("\n");
        serializer.text("\t");
        serializer.startTag("", "music");
        serializer.attribute("", "from", musicType);
        serializer.attribute("", "filename", musicFilename);
        serializer.endTag("", "music");

        serializer.text("\n");
        serializer.text("\t");
        serializer.startTag("", "logo");

        serializer.attribute("", "x-pos", AmemApp.logoX);
        serializer.attribute("", "y-pos", AmemApp.logoY);
        serializer.attribute("", "scale-width", AmemApp.logoSW);
        serializer.attribute("", "scale-height", AmemApp.logoSH);
        serializer.attribute("", "opacity", AmemApp.logoO);
        serializer.attribute("", "angle", AmemApp.logoA);

        serializer.endTag("", "logo");

        serializer.text("\n");
        for (int i = 0; i < images.size(); i++) {
            serializer.text("\t");
            serializer.startTag("", "image");
            serializer.attribute("", "id", String.valueOf(i));
            serializer.attribute("", "filename", images.get(i));
            serializer.endTag("", "image");
            serializer.text("\n");
        }

        serializer.endTag("", "script");
        serializer.text("\n");

        serializer.endDocument();


        return stringWriter.toString();
    }


    /**
     * The filename is appended exactly as given, without the hashing the constructor applies.
     */
    public void addImage(String filename) {
        images.add(filename);
    }

    /**
     * These setters store raw tokens and bypass the constructor's numeric mapping, so any string
     * given here is written unchanged.
     */
    public void setTransition(String type) {
        transitionType = type;
    }

    public void setTime(String type, int value) {
        timeType = type;
        timeValue = value;
    }


    public void setMusic(String type, String filename) {
        musicType = type;
        musicFilename = filename;
    }

    /**
     * Trimming and the blank-name default happen at generation time, not here.
     */
    public void setName(String videoName) {
        outputVideoName = videoName;
    }

    public enum TransitionType {
        None
    }

    /**
     * The ordinals 0, 1 and 2 are the codes the constructor compares its timeType argument
     * against.
     */
    public enum TimeType {
        PerPhoto,
        PerTotalLength,
        None
    }

    public enum MusicType {
        Client,
        Collection,
        None
    }
}
