/*
 * Lists eight puzzle entries, each tying a menu drawable, the Screen it opens, a tag string, a
 * sort position and whether it starts unlocked; only the first two start unlocked.
 */
package com.calnedor.appforchildren;

public enum PieceType {
    PUZZLE_1(R.drawable.menu_buttons_0, Screen.PUZZLE_1,"puzzle0",0,true),
    PUZZLE_2(R.drawable.menu_buttons_1, Screen.PUZZLE_2,"puzzle1",1,true),
    PUZZLE_3(R.drawable.menu_buttons_2, Screen.PUZZLE_3,"puzzle2",2),
    PUZZLE_4(R.drawable.menu_buttons_6, Screen.PUZZLE_4,"puzzle3",3),
    PUZZLE_5(R.drawable.menu_buttons_5, Screen.PUZZLE_5,"puzzle4",4),
    PUZZLE_6(R.drawable.menu_buttons_3, Screen.PUZZLE_6,"puzzle5",5),
    PUZZLE_7(R.drawable.menu_buttons_4, Screen.PUZZLE_7,"puzzle6",6),
    PUZZLE_8(R.drawable.menu_buttons_7, Screen.PUZZLE_8,"puzzle7",7);
    public final int drawableRes;
    public final Screen level;
    public final String tag;
    public final boolean initiallyUnlocked;
    /**
     * Unlike the other fields, order is not final and can be reassigned; it starts at the
     * constant's zero-based position, e.g. PUZZLE_4 has 3.
     */
    public int order;
    private PieceType(int resid, Screen level, String fileTag, int order) {
        // The four-argument form defaults initiallyUnlocked to false.
        this(resid,level,fileTag,order,false);
    }
    private PieceType(int resid, Screen level, String fileTag, int order,boolean initiallyUnlocked) {
        this.drawableRes=resid;
        this.level=level;
        this.tag = fileTag;
        this.order = order;
        this.initiallyUnlocked=initiallyUnlocked;
    }

    public PuzzleTheme getPuzzleInfo(){
        return PuzzleTheme.forPuzzleType(this);
    }
}
