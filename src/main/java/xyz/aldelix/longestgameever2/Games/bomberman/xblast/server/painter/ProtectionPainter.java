/*
 * Maps each protection's cell to its image name: "protection1" while not activated, "protection0"
 * once activated.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.painter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Protection;

public final class ProtectionPainter {

    public static Map<Cell, String> imageForProtection(List<Protection> protections) {
        Map<Cell, String> map = new HashMap<>();

        // An empty list gives an empty map; two protections on one cell keep only the later one's
        // image.
        for (Protection protection: protections) {
            if (!protection.isActivated())
                map.put(protection.getPosition(), "protection1");
            else
                map.put(protection.getPosition(), "protection0");
        }
        return map;
    }
}
