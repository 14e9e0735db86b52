/*
 * Stand-in for the third-party name resolver of the NED, SIMBAD and GSC 2.3 catalog services (not
 * served by any registry). It looks names up in a local catalog file named by the system property
 * "apt.catalog.file": one entry a line, "name, RA, Dec, V magnitude" (J2000 degrees; an empty
 * magnitude is unknown); lines starting with '#' are comments. The same file serves every catalog.
 */
package gov.nasa.gsfc.sea.science;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CatalogResolver {

    public static final String CATALOG_FILE_PROPERTY = "apt.catalog.file";

    public static final String[] CATALOGS = {"NED", "SIMBAD", "GSC 2.3"};

    /** The entry of the name (case and surrounding spaces ignored), or null when the catalog does not know it. */
    public static Target resolve(String name, String catalog) throws IOException {
        String file = System.getProperty(CATALOG_FILE_PROPERTY);
        if (file == null) {
            throw new IOException("No catalog file is set (system property " + CATALOG_FILE_PROPERTY + ").");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] cells = line.split(",", -1);
                // The catalog argument selects nothing here and only names the catalog in the
                // error message, unlike the real resolver, which asks the named service.
                if (line.trim().startsWith("#") || cells.length < 4 || !cells[0].trim().equalsIgnoreCase(name.trim())) {
                    continue;
                }
                try {
                    String magnitude = cells[3].trim();
                    return new Target(cells[0].trim(), Double.parseDouble(cells[1].trim()), Double.parseDouble(cells[2].trim()),
                            new SourceModel(magnitude.isEmpty() ? Double.NaN : Double.parseDouble(magnitude)));
                } catch (NumberFormatException e) {
                    throw new IOException("Bad " + catalog + " catalog entry: " + line);
                }
            }
            return null;
        } finally {
            reader.close();
        }
    }
}
