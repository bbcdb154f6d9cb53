/*
 * Imports a one-time configuration from a file named config.xml in the root of external storage
 * into the app's SharedPreferences. importConfigFile finds the file and reads it as text. It
 * rewrites the text so the pull parser will accept it, then collects the text of the package, url,
 * user, password and openaikey elements. It stores the non-empty values only if the package value
 * matches the running app's package name. The source file is deleted once it parses, and every
 * step and failure is written through FileLogger.
 */
package app.xmlconfig.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import br.com.torvelio.faq.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConfigImporter {

    private static ConfigImporter instance;

    public ConfigImporter(Context context) {
    }

    /**
     * The first call creates the shared instance; later calls return it and ignore their context,
     * which the constructor does not keep anyway.
     */
    public static ConfigImporter getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigImporter(context);
        }

        return instance;
    }

    /**
     * Escapes angle brackets inside every double-quoted span so they do not look like markup, for
     * example "a<b" becomes "a&lt;b". Any exception is printed and the text as changed so far is
     * returned.
     */
    private String escapeQuotedValues(String xmlContent) {
        try {
            Pattern pattern = Pattern.compile("\"([^\"]*)\"");
            Matcher matcher = pattern.matcher(xmlContent);

            // The matcher scans the original text, so the replacements below do not shift or
            // change which quoted spans are found.
            while (matcher.find()) {
                String quotedValue = matcher.group(0);
                if (quotedValue != null && !quotedValue.isEmpty()) {
                    String escapedValue = quotedValue.replace("<", "&lt;").replace(">", "&gt;");
                    // String.replace changes every identical copy of the span at once, so a
                    // repeated quoted value is escaped on its first match and left as it is on
                    // later ones.
                    xmlContent = xmlContent.replace(quotedValue, escapedValue);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return xmlContent;
    }

    /**
     * Stops at the first config.xml found and returns whether it succeeds or fails. Only the top
     * level of external storage is listed, not subfolders. Nothing is written to preferences
     * unless parsing finishes.
     */
    public void importConfigFile(Context context, SharedPreferences sharedPreferences) {
        try {
            final File root = Environment.getExternalStorageDirectory();
            if (root != null) {
                File[] files = root.listFiles();

                if (files != null) {
                    for (File file : files) {
                        String fileName = file.getName();

                        if (fileName.equals("config.xml")) {
                            StringBuilder total = new StringBuilder();
                            // Read failures here are outside the parser's try, so they fall to the
                            // outer catch and are logged as a search error.
                            try (InputStream in = new FileInputStream(file);
                                 BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    total.append(line).append('\n');
                                }
                            }

                            String xmlConfigContent = total.toString();
                            FileLogger.log(context, "Initializations", "XML configs file found in SDCARD.");

                            FileLogger.log(context, "Initializations", "Processing XML configs.");

                            // Removes the XML declaration only when it matches this exact spacing
                            // and quoting.
                            xmlConfigContent = xmlConfigContent.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>", "");
                            // Ampersands are escaped before the quoted values, so the &lt; and
                            // &gt; entities added next are not turned into &amp;lt;.
                            xmlConfigContent = xmlConfigContent.replace("&", "&amp;");
                            xmlConfigContent = escapeQuotedValues(xmlConfigContent);

                            // The text is re-encoded with the platform default charset, and a null
                            // encoding at setInput lets the parser work out the encoding itself.
                            ByteArrayInputStream xmlDataStream = new ByteArrayInputStream(xmlConfigContent.getBytes());

                            try {
                                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                factory.setNamespaceAware(true);
                                XmlPullParser parser = factory.newPullParser();
                                parser.setInput(xmlDataStream, null);

                                String elementName = "";
                                String packageNameXML = "";
                                String urlXML = "";
                                String userXML = "";
                                String passwordXML = "";
                                String openAIKeyXML = "";

                                int eventType = parser.getEventType();
                                // Tracks the name of the most recent start tag so that a following
                                // TEXT event can be credited to it.
                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                    if (eventType == XmlPullParser.START_TAG) {
                                        elementName = parser.getName();
                                        // Digits are stripped from tag names, so url1 and url2
                                        // both count as url.
                                        elementName = elementName.replaceAll("[0-9]", "");
                                    }

                                    else if (eventType == XmlPullParser.END_TAG) {
                                        // After an end tag, text that appears before the next
                                        // start tag, such as whitespace between elements, is not
                                        // credited to any element.
                                        elementName = null;
                                    }

                                    else if (eventType == XmlPullParser.TEXT) {
                                        if (elementName != null) {
                                            // If a tag appears more than once, the last text wins,
                                            // and unknown tags are ignored.
                                            switch (elementName) {
                                                case "package":
                                                    packageNameXML = parser.getText();
                                                    break;
                                                case "url":
                                                    urlXML = parser.getText();
                                                    break;
                                                case "user":
                                                    userXML = parser.getText();
                                                    break;
                                                case "password":
                                                    passwordXML = parser.getText();
                                                    break;
                                                case "openaikey":
                                                    openAIKeyXML = parser.getText();
                                                    break;
                                            }
                                        }
                                    }

                                    eventType = parser.next();
                                }
                                // The file is deleted before the package check, so it is removed
                                // even when its contents are then rejected.
                                file.delete();

                                if (packageNameXML != null) {
                                    if (!packageNameXML.isEmpty()) {
                                        FileLogger.log(context, "Initializations", String.format("Package: %s.", packageNameXML));
                                        FileLogger.log(context, "Initializations", String.format("App Package Name: %s.", context.getPackageName()));
                                    }

                                    // packageNameXML starts as an empty string and is never set to
                                    // null, so a file with no package element also fails this
                                    // comparison and nothing is saved.
                                    if (!packageNameXML.equals(context.getPackageName())) {
                                        FileLogger.log(context, "Initializations", "XML configs file will not be processed. Wrong package name.");
                                        return;
                                    }
                                }

                                // Empty values are skipped below, so a missing element leaves the
                                // stored preference unchanged rather than clearing it.
                                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

                                if (urlXML != null) {
                                    if (!urlXML.isEmpty()) {
                                        FileLogger.log(context, "Initializations", String.format("URL: %s.", urlXML));
                                        // The URL and user are stored lowercased, and they are
                                        // written to the log in full before being stored.
                                        prefsEditor.putString(context.getString(R.string.stPrefID), urlXML.toLowerCase());
                                    }
                                }
                                if (userXML != null) {
                                    if (!userXML.isEmpty()) {
                                        FileLogger.log(context, "Initializations", String.format("User: %s.", userXML));
                                        prefsEditor.putString(context.getString(R.string.stPrefUser), userXML.toLowerCase());
                                    }
                                }
                                if (passwordXML != null) {
                                    if (!passwordXML.isEmpty()) {
                                        // The password is not logged; it is stored as whatever
                                        // PasswordCrypter.encrypt returns for its default-charset
                                        // bytes.
                                        prefsEditor.putString(context.getString(R.string.stPrefPassword), PasswordCrypter.encrypt(passwordXML.getBytes()));
                                    }
                                }
                                if (openAIKeyXML != null) {
                                    if (!openAIKeyXML.isEmpty()) {
                                        prefsEditor.putString(context.getString(R.string.stPrefOpenAIKey), openAIKeyXML);
                                    }
                                }

                                // apply commits the edits to memory at once and writes them to
                                // disk in the background.
                                prefsEditor.apply();

                                FileLogger.log(context, "Initializations", "XML configs processed successfully.");
                                return;
                            }

                            catch (XmlPullParserException e) {
                                e.printStackTrace();

                                FileLogger.logCrash(context, "Initializations", e.getMessage(), e.getStackTrace());
                                FileLogger.log(context, "Initializations", String.format("Error while processing XML configs: %s.", e.getMessage()));
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                FileLogger.logCrash(context, "Initializations", e.getMessage(), e.getStackTrace());
                                FileLogger.log(context, "Initializations", String.format("Error while loading XML configs: %s.", e.getMessage()));
                            }
                            return;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Catches anything thrown while listing or reading, including read errors from the
            // config file.
            FileLogger.log(context, "Initializations", "Error while search for files in SDCARD.");
            FileLogger.logCrash(context, "Initializations", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
    }
}
