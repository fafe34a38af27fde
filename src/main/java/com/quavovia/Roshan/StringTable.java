/*
 * The client's texts and images by number. Texts come from the language resource of
 * Settings.language; an id the table lacks gives a neutral placeholder that names it, "#113",
 * which also serves where a text is an HTTP header name (181).
 */
package com.quavovia.Roshan;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StringTable {
    private static Hashtable table = new Hashtable();

    private StringTable() {
    }

    public static String text(int id) {
        String s = (String) table.get(new Integer(id));
        return s != null ? s : "#" + id;
    }

    public static void reload() {
        table = Settings.loadLanguage(Settings.language);
    }

    /** Image resource /img/<id>.png; missing art is a blank 132x24 placeholder. */
    public static Image image(int id) {
        try {
            return Image.createImage("/img/" + id + ".png");
        } catch (Exception ex) {
            Image blank = Image.createImage(132, 24);
            Graphics g = blank.getGraphics();
            g.setColor(0xC0C0C0);
            g.drawRect(0, 0, 131, 23);
            return blank;
        }
    }
}
