/*
 * Tests the XML that ScriptGenerator and SettingsGenerator write, both to a file and as a string.
 * flat parses either output and lists each element with its attributes in document order, so a
 * whole document compares as one string. The script tests feed files with known content under
 * DCIM. They check the name, the size, the codes for time, transition and music source, the logo
 * fields taken from AmemApp, and the photo entries. The settings test sets the interface language
 * preference and a fixed screen, then checks every setting written.
 */
package com.beldeza.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.beldeza.AmemApp;
import com.weltedex.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

/** ScriptGenerator and SettingsGenerator: the XML each writes. */
@RunWith(RobolectricTestRunner.class)
public class GeneratorsTest {

    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // Test files are written under DCIM on external storage.
        dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        // Each logo field gets a different value, so each one can be found in its own attribute of
        // the logo element.
        AmemApp.logoX = "10";
        AmemApp.logoY = "20";
        AmemApp.logoSW = "30";
        AmemApp.logoSH = "40";
        AmemApp.logoO = "50";
        AmemApp.logoA = "60";
    }

    /** Each element on a line: its tag, then its attributes as name=value. */
    private static String flat(InputSource in) throws Exception {
        // getElementsByTagName("*") returns every element, the root included, in document order.
        NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("*");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < all.getLength(); i++) {
            s.append(((Element) all.item(i)).getTagName());
            NamedNodeMap attributes = all.item(i).getAttributes();
            // The expected lines list attributes alphabetically, which is the order the JDK's DOM
            // keeps them in, such as height before width.
            for (int j = 0; j < attributes.getLength(); j++) {
                s.append(' ').append(attributes.item(j).getNodeName()).append('=').append(attributes.item(j).getNodeValue());
            }
            s.append('\n');
        }
        return s.toString();
    }

    private String file(String name, String content) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file.getPath();
    }

    private static String script(int timeType, int transition, boolean fromDevice, String music) throws Exception {
        // Everything is fixed except the four arguments under test: a one-space name, 432x240, no
        // photos and a value of 5.
        return flat(new InputSource(new StringReader(new ScriptGenerator(" ", 432, 240, Arrays.<String>asList(),
                timeType, 5, transition, fromDevice, music).generateXmlString())));
    }

    @Test
    public void scriptNamesPhotosByContentAndWritesTheProject() throws Exception {
        // md5("photo-2") holds the byte 0x04, written "04"; the same photo twice gets one name.
        ScriptGenerator generator = new ScriptGenerator("  Trip ", 640, 360, Arrays.asList(
                file("IMG_1.JPG", "photo-2"), file("nodot", "photo-1"), new File(dir, "gone.jpg").getPath(),
                file("copy.jpg", "photo-2"), file("other.png", "photo-1")), 1, 30, 4, true, "song.mp3");
        // Of the five paths, gone.jpg does not exist, and the file with no extension is left out.
        // Three images remain, with ids 0 to 2. The two photo-2 files share one name with the
        // extension in lowercase. The name is trimmed to Trip, time code 1 gives PerTotalLength,
        // transition 4 gives PushDown, and fromDevice true gives Client.
        File out = new File(dir, "script.xml");
        generator.generateXml(out.getPath());
        assertEquals("script\n"
                + "output name=Trip\n"
                + "resolution height=360 width=640\n"
                + "transition type=PushDown\n"
                + "time type=PerTotalLength value=30\n"
                + "music filename=song.mp3 from=Client\n"
                + "logo angle=60 opacity=50 scale-height=40 scale-width=30 x-pos=10 y-pos=20\n"
                + "image filename=747bee27fa72ee9c700490ddf6cc6d16.jpg id=0\n"
                + "image filename=747bee27fa72ee9c700490ddf6cc6d16.jpg id=1\n"
                + "image filename=5cbd956dcb9352eb46854a5cb707d1a4.png id=2\n",
                flat(new InputSource(out.toURI().toString())));
    }

    @Test
    public void scriptTypesMapFromTheirCodes() throws Exception {
        // Time code 0 gives PerPhoto, 2 gives PerTotalLength and 7 gives None. Transition 11 gives
        // Random and 12 gives None. fromDevice false gives Collection, and empty music gives None
        // even with the flag true.
        String perPhoto = script(0, 11, false, "song.mp3");
        assertTrue(perPhoto, perPhoto.contains("time type=PerPhoto value=5\n"));
        assertTrue(perPhoto, perPhoto.contains("transition type=Random\n"));
        assertTrue(perPhoto, perPhoto.contains("music filename=song.mp3 from=Collection\n"));
        String none = script(7, 12, true, "");
        assertTrue(none, none.contains("time type=None value=5\n"));
        assertTrue(none, none.contains("transition type=None\n"));
        assertTrue(none, none.contains("music filename= from=None\n"));
        assertTrue(script(2, 0, true, "a").contains("time type=PerTotalLength"));
        // A blank name becomes a time stamp.
        assertTrue(none, none.matches("(?s)script\noutput name=Slideshow \\d\\d/\\d\\d-\\d\\d:\\d\\d:\\d\\d\n.*"));
    }

    /**
     * The qualifiers fix a 360x640 dp screen at xhdpi, density 2.0. That makes screenResolution
     * 640x2 by 360x2 by density, which is 1280x720x2.0.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void settingsListTheAccountsLogoLanguageAndScreen() throws Exception {
        // The interface language ru comes out as language=russian in the file form.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("langInterface", "ru").commit();
        SettingsGenerator generator = new SettingsGenerator();
        // A null logo id is written as an empty value.
        generator.setLogoID(null);
        generator.setLogoCharget("2_logo.png");
        generator.setAddToCollection(true);
        generator.setAddToYouTube(true);
        generator.setYouTubeToken("token");
        File out = new File(dir, "settings.xml");
        generator.generateXml(out.getPath(), app);
        String expected = "settings\n"
                + "setting name=addToCollection value=false\n"
                + "setting name=addToYouTube value=true\n"
                + "setting name=youtube_token value=token\n"
                + "setting name=youtube_refresh_token value=null\n"
                + "setting name=youtubeChannel value=axi\n"
                + "setting name=addToFacebook value=false\n"
                + "setting name=FacebookToken value=null\n"
                + "setting name=logo value=\n"
                + "setting name=chargedlogo value=2_logo.png\n"
                + "setting name=language value=russian\n"
                + "setting name=screenResolution value=1280x720x2.0\n"
                + "setting name=androidVersion value=" + Build.VERSION.RELEASE + "\n";
        assertEquals(expected, flat(new InputSource(out.toURI().toString())));
        // The string form takes the language from its caller; codes it doesn't know are English.
        generator.setYouTubeChannel(SettingsGenerator.CHANNEL_USER);
        String chinese = flat(new InputSource(new StringReader(generator.generateXmlString("cn", app))));
        assertEquals(expected.replace("russian", "chinese").replace("value=axi", "value=user"), chinese);
        String other = flat(new InputSource(new StringReader(generator.generateXmlString("de", app))));
        assertTrue(other, other.contains("name=language value=english\n"));
        // Without a charged logo that setting is written empty.
        String plain = flat(new InputSource(new StringReader(new SettingsGenerator().generateXmlString("en", app))));
        assertTrue(plain, plain.contains("name=chargedlogo value=\n"));
    }
}
