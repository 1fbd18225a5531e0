/*
 * Builds tile addresses for servers whose template has a {s} server slot and may count rows from
 * the south. Each constant holds a template, a string whose characters are the server numbers, and
 * a TMS flag. getUrl mirrors the row when needed, picks a server from x + y and fills the four
 * placeholders.
 */
package org.ta.easy.map;

/**
 * Tile servers whose address needs more than the plain {z}/{x}/{y} template: the template keeps
 * {s} for the server number, and the y row may count from the south (TMS).
 */
public enum Tiles {
    VISICOM("https://tms{s}.visicom.ua/2.0.0/planet3/base/{z}/{x}/{y}.png", "123", true);

    private final String mTemplate;
    private final String mServers;
    private final boolean mTms;

    Tiles(String template, String servers, boolean tms) {
        mTemplate = template;
        mServers = servers;
        mTms = tms;
    }

    /**
     * The tile address for Google's x, y (rows from the north) and zoom. The server number is
     * spread over the tiles by x + y, so neighbouring tiles load from different servers.
     */
    public String getUrl(int x, int y, int zoom) {
        // TMS rows are mirrored within the 2^zoom rows of the level: at zoom 3, Google y 0 becomes
        // row 7 and y 7 becomes row 0.
        int row = mTms ? (1 << zoom) - 1 - y : y;
        // With servers "123", x 4 and y 5 give 9 % 3 = 0, so server '1'; the tile to its right
        // gives '2'.
        char server = mServers.charAt((x + y) % mServers.length());
        return mTemplate.replace("{s}", String.valueOf(server))
                .replace("{z}", String.valueOf(zoom))
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(row));
    }
}
