/*
 * Fixed protection lists for each boss level, picked by the BossElements constructor and drawn by
 * ProtectionPainter from each protection's cell and activation flag. Every entry passes 0 as its
 * second integer, Condition.DESTROYED and true; entries differ only in their first integer and
 * cell. All lists but PROTECTIONS_DRAGON_3 come from Arrays.asList and are fixed-size, and each
 * Protection is a single static object shared by every BossElements built for that level.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Protection;

public final class Protections {
    private Protections() {}

    // Reaper protections
    public static final List<Protection> PROTECTIONS_REAPER_1 = Arrays.asList(
            new Protection(0, 0, Protection.Condition.DESTROYED, true,
                    new Cell(13, 2)),
            new Protection(0, 0, Protection.Condition.DESTROYED, true,
                    new Cell(3, 5)),
            new Protection(0, 0, Protection.Condition.DESTROYED, true,
                    new Cell(11, 7)),
            new Protection(0, 0, Protection.Condition.DESTROYED, true,
                    new Cell(6, 7))
    );

    /**
     * Same four cells as PROTECTIONS_REAPER_1, but separate Protection objects.
     */
    public static final List<Protection> PROTECTIONS_REAPER_2 = Arrays.asList(
            new Protection(0, 0, Protection.Condition.DESTROYED, true,
                    new Cell(13, 2)),
            new Protection(0, 0, Protection.Condition.DESTROYED, true,
                    new Cell(3, 5)),
            new Protection(0, 0, Protection.Condition.DESTROYED, true,
                    new Cell(11, 7)),
            new Protection(0, 0, Protection.Condition.DESTROYED, true,
                    new Cell(6, 7))
    );

    /**
     * A single protection on (13, 6), the cell BossPositions gives the reaper boss.
     */
    public static final List<Protection> PROTECTIONS_REAPER_3 = Arrays.asList(
            new Protection(0, 0, Protection.Condition.DESTROYED, true,
                    new Cell(13, 6))
    );

    public static final List<Protection> PROTECTIONS_REAPER_4 = Arrays.asList(
            new Protection(0, 0, Protection.Condition.DESTROYED, true,
                    new Cell(13, 6))
    );

    // Dragon protections
    public static final List<Protection> PROTECTIONS_DRAGON_1 = Arrays.asList(
            new Protection(350, 0, Protection.Condition.DESTROYED, true,
                    new Cell(5, 6)),
            new Protection(350, 0, Protection.Condition.DESTROYED, true,
                    new Cell(9, 6))
    );

    /**
     * Dragon levels 2, 4, 5 and 6 all use cells (10, 1) and (8, 11); level 5 passes 0 as the first
     * argument where the others pass 300.
     */
    public static final List<Protection> PROTECTIONS_DRAGON_2 = Arrays.asList(
            new Protection(300, 0, Protection.Condition.DESTROYED, true,
                    new Cell(10, 1)),
            new Protection(300, 0, Protection.Condition.DESTROYED, true,
                    new Cell(8, 11))
    );

    /**
     * An empty, growable ArrayList: unlike the other lists it accepts add, and anything added
     * stays visible to every BossElements later built for dragon 3.
     */
    public static final List<Protection> PROTECTIONS_DRAGON_3 = new ArrayList<>();

    public static final List<Protection> PROTECTIONS_DRAGON_4 = Arrays.asList(
            new Protection(300, 0, Protection.Condition.DESTROYED, true,
                    new Cell(10, 1)),
            new Protection(300, 0, Protection.Condition.DESTROYED, true,
                    new Cell(8, 11))
    );

    public static final List<Protection> PROTECTIONS_DRAGON_5 = Arrays.asList(
            new Protection(0, 0, Protection.Condition.DESTROYED, true,
                    new Cell(10, 1)),
            new Protection(0, 0, Protection.Condition.DESTROYED, true,
                    new Cell(8, 11))
    );

    public static final List<Protection> PROTECTIONS_DRAGON_6 = Arrays.asList(
            new Protection(300, 0, Protection.Condition.DESTROYED, true,
                    new Cell(10, 1)),
            new Protection(300, 0, Protection.Condition.DESTROYED, true,
                    new Cell(8, 11))
    );
}
