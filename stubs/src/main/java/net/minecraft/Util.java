// Stand-in for Minecraft's Util: the platform records the addresses it is asked to open.
package net.minecraft;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class Util {
    private static final OS PLATFORM = new OS();

    public static OS getPlatform() { return PLATFORM; }

    public static final class OS {
        public final List<URI> opened = new ArrayList<>();

        public void openUri(URI uri) { opened.add(uri); }
    }
}
