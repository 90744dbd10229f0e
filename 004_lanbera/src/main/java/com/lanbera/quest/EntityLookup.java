/*
 * Maps character entity names to chars from the bundled resource entity.txt, loaded once when the
 * class is first used. getEntityChar answers from that table and returns char 0 for any unknown
 * name.
 */
package com.lanbera.quest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class EntityLookup {

    private static Hashtable entities;
    static {
        loadEntities();
    }

    public static char getEntityChar(String entityName) {
        Character c = (Character)entities.get(entityName);
        if (c==null) {
            return 0;
        }
        return c.charValue();
    }

    /**
     * Reads lines of a name and a decimal code separated by spaces or tabs; a line such as "amp
     * 38" maps amp to char 38. Blank lines, lines starting with '#', lines with one token, and
     * codes that are zero or not numbers are skipped. A missing resource or a read error leaves
     * the table empty or partly filled.
     */
    private static void loadEntities() {
        entities = new Hashtable();
        try {
            InputStream is = ProgramConfig.openResource("/questrs/entity.txt");
            if (is == null) {
                return;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
            String line;

            StringTokenizer tzer;
            while ((line = br.readLine()) != null) {
                if (line.length() == 0 || line.startsWith("#")) continue;

                tzer = new StringTokenizer(line, " \t");
                if (! tzer.hasMoreTokens()) continue;
                String ent = tzer.nextToken();
                if (! tzer.hasMoreTokens()) continue;

                String ennstr = tzer.nextToken();
                int en = 0;
                try {
                    en = Integer.parseInt(ennstr);
                } catch (NumberFormatException e) { }

                if (en == 0) continue;


                // The cast keeps the low 16 bits, so codes above 65535 wrap around.
                Character c = new Character((char)en);
                entities.put(ent, c);
            }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            return;
        }

    }

}
