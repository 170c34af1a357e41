package com.game.engine;

final class SpriteData
{
    public int size;
    public boolean hasAttackBox;
    public short[] xPositions;
    public short[] yPositions;
    public byte[] flags;
    public short[] clipIndices;
    public short[] imageIndices;
    public Rect attackBox;
    public Rect bodyBox;

    /**
     * All five arrays have the same length, size. bodyBox is created here, attackBox stays
     * null and hasAttackBox starts false.
     */
    public SpriteData(Sprite sprite, int size) {
        this.size = size;
        this.xPositions = new short[size];
        this.yPositions = new short[size];
        this.flags = new byte[size];
        this.clipIndices = new short[size];
        this.imageIndices = new short[size];
        this.hasAttackBox = false;
        this.bodyBox = new Rect(sprite);
    }
}
