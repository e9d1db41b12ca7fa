package app.midlet;

import java.util.Vector;

/**
 * Walkability grid of the current map and a breadth-first path finder on it, rebuilt by
 * GameHost.enterStage. A cell is 0 when it can be walked, bit 0 marks a wall, and each block
 * adds 2 until the matching unblock.
 */
final class Camera {
    /** findPath's result: short[] {tileX, tileY, ...} steps in walking order, start excluded. */
    Vector path = new Vector();
    /** Open list of the search: tiles reached but not yet expanded. */
    Vector openList = new Vector();
    /** Closed list: expanded tiles; [2] of each tile is the index of the tile it came from. */
    Vector closedList = new Vector();
    private final GameHost world;
    private final byte[][] grid;

    /** The four zeros GameHost passes and the direction table are not needed here. */
    Camera(GameHost world, short a, short b, short c, short d, short[][] dirs, int cols, int rows) {
        this.world = world;
        grid = new byte[rows][cols];
    }

    /**
     * Walls follow GameHost.findUnitAt: tile id 0 is solid, and a tile with any blocked quarter
     * in tileFlags is a wall too, as a unit standing at its centre touches all four quarters.
     */
    void load(int[][] mapGrid) {
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                int id = (mapGrid[r][c] >> world.header[1] & world.bitMasks[0]) << 1;
                grid[r][c] = (byte)(id < 2 || (world.tileFlags[id - 1] & 0xF) != 0 ? 1 : 0);
            }
        }
    }

    void block(int x, int y) {
        grid[y][x] += 2;
    }

    void unblock(int x, int y) {
        grid[y][x] -= 2;
    }

    /**
     * Fills path with the shortest walk from (sx, sy) to (gx, gy) over free tiles, stepping by
     * dirs; path stays empty when the goal cannot be reached. The start tile is not tested.
     */
    void findPath(int sx, int sy, int gx, int gy, short[][] dirs) {
        boolean[][] seen = new boolean[grid.length][grid[0].length];
        openList.addElement(new short[] { (short)sx, (short)sy, -1 });
        seen[sy][sx] = true;
        while (openList.size() > 0) {
            short[] n = (short[])openList.elementAt(0);
            openList.removeElementAt(0);
            closedList.addElement(n);
            if (n[0] == gx && n[1] == gy) {
                for (; n[2] >= 0; n = (short[])closedList.elementAt(n[2])) {
                    path.insertElementAt(n, 0);
                }
                return;
            }
            for (int i = 0; i < dirs.length; i++) {
                int x = n[0] + dirs[i][0];
                int y = n[1] + dirs[i][1];
                if (y >= 0 && y < grid.length && x >= 0 && x < grid[y].length && !seen[y][x] && grid[y][x] == 0) {
                    seen[y][x] = true;
                    openList.addElement(new short[] { (short)x, (short)y, (short)(closedList.size() - 1) });
                }
            }
        }
    }
}
