/**
 * Plays and renders an animation built from image parts. Each row of frames holds five shorts per
 * frame: x and y offset, a flip, a part-data index, and at index 2 the tick count that every frame
 * of that row uses. sequenceInfo gives each sequence's frame count and flip, and the part tables
 * give each piece's image slot, source rectangle, flip and position. drawSequenceAt, drawAt and
 * drawFrame only choose the sequence, set the position and step the frame clock, while renderParts
 * draws the current frame through GameCanvas.drawImageRegion. setData or copy must supply the
 * tables before any draw or end check, and copy shares them while starting its own frame state, so
 * several sprites can play one sheet independently.
 */
public final class Sprite {
    private short[][] frames;
    private short[][] sequenceInfo;
    private short frameIndex;
    private short nextFrame;
    private byte[][] partData;
    private short[][] partHeaders;
    private byte[][] partBounds;
    private int frameTotal;
    private int headerTotal;
    private int boundsTotal;
    public int sequence;
    public int lastSequence;
    public boolean animating;
    private int frameTick;
    public int x;
    public int y;
    public boolean shown;

    /**
     * A new sprite starts shown, and renderParts draws only while shown is true.
     */
    public Sprite() {
        initialize(0, 0, true);
    }

    public final void setData(short[][] frameData, short[][] sequenceInfo, byte[][] partData, short[][] partHeaders, byte[][] partBounds) {
        this.frames = frameData;
        this.frameTotal = frameData.length;
        this.sequenceInfo = sequenceInfo;
        this.partData = partData;
        this.partHeaders = partHeaders;
        this.headerTotal = partHeaders.length;
        this.partBounds = partBounds;
        this.boundsTotal = partBounds.length;
    }

    public final Sprite copy() {
        Sprite copy = new Sprite();
        copy.frames = this.frames;
        copy.frameTotal = this.frameTotal;
        copy.sequenceInfo = this.sequenceInfo;
        copy.partData = this.partData;
        copy.partHeaders = this.partHeaders;
        copy.headerTotal = this.headerTotal;
        copy.partBounds = this.partBounds;
        copy.boundsTotal = this.boundsTotal;
        return copy;
    }

    private void initialize(int px, int py, boolean shown) {
        this.animating = true;
        this.sequence = 0;
        this.lastSequence = 0;
        this.shown = shown;
        this.setPosition(px, py);
        this.resetFrame();
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setFrame(short frameIndex, short nextFrame) {
        this.frameIndex = frameIndex;
        this.nextFrame = nextFrame;
    }

    public final boolean isSequenceEnd() {
        return checkSequenceEnd(this.sequence);
    }

    public final boolean isLoopEnd() {
        return checkLoopEnd(this.sequence);
    }

    /**
     * This is true on exactly one tick per pass: the last frame is showing and frameTick is at
     * duration - 1, and advanceFrame wraps on the following call. It never turns true while
     * animation is off, because frameTick does not move then.
     */
    private boolean checkSequenceEnd(int sequence) {
        if (this.frameIndex == this.sequenceInfo[sequence][0] - 1 && this.frameTick == this.frames[sequence][2] - 1) {
            return true;
        }
        return false;
    }

    private boolean checkLoopEnd(int sequence) {
        if (this.nextFrame == this.sequenceInfo[sequence][0] - 1) {
            return true;
        }
        return false;
    }

    /**
     * lastSequence is left unchanged, so the next drawSequenceAt resets the frame again and the
     * new sequence still starts at frame 0.
     */
    public final void setSequence(int sequence) {
        this.sequence = sequence;
        this.resetFrame();
    }

    public final void resetFrame() {
        this.frameIndex = 0;
        this.nextFrame = 0;
        this.frameTick = 0;
    }

    private void advanceFrame(int sequence, boolean loop) {
        // frameIndex takes the value nextFrame had before this call, so the frame shown trails
        // nextFrame by one call.
        this.frameIndex = this.nextFrame;
        if (loop && ++this.frameTick >= this.frames[sequence][2]) {
            this.frameTick = 0;
            // The post-increment runs before the choice is assigned: with 3 frames, nextFrame 2
            // becomes 0 and 1 becomes 2.
            this.nextFrame = this.nextFrame++ >= this.sequenceInfo[sequence][0] - 1 ? 0 : this.nextFrame;
        }
    }

    public final void drawFrame(boolean animating) {
        this.drawSequenceAt(this.x, this.y, this.sequence, animating);
    }

    public final void drawAt(int px, int py, boolean animating) {
        this.drawSequenceAt(px, py, this.sequence, animating);
    }

    public final void drawSequenceAt(int px, int py, int sequence, boolean animating) {
        this.animating = animating;
        this.sequence = sequence;
        // A sequence change restarts at frame 0, while redrawing the same sequence keeps its clock
        // running.
        if (this.lastSequence != this.sequence) {
            this.resetFrame();
            this.lastSequence = this.sequence;
        }
        this.setPosition(px, py);
        this.advanceFrame(this.sequence, this.animating);
    }

    public final void renderParts(int offX, int offY) {
        if (!this.shown) return;
        short frame = this.frameIndex;
        short baseX = this.frames[this.sequence][frame * 5 + 0];
        short baseY = this.frames[this.sequence][frame * 5 + 1];
        short dataIndex = this.frames[this.sequence][frame * 5 + 4];
        // The sequence flip in sequenceInfo[seq][1] is OR'ed with the frame flip: 1 is horizontal, 2
        // vertical, 3 both.
        int flip = this.frames[this.sequence][frame * 5 + 3] | this.sequenceInfo[this.sequence][1];
        byte[] partBytes = this.partData[dataIndex];
        short[] headers = this.partHeaders[dataIndex];
        short partCount = headers[0];
        short headerW = headers[1];
        short headerH = headers[2];
        int transform = 0;
        for (int partIdx = 0; partIdx < partCount; ++partIdx) {
            byte partId = partBytes[partIdx * 6 + 1];
            byte boundsIndex = partBytes[partIdx * 6 + 2];
            byte partFlip = partBytes[partIdx * 6 + 3];
            byte partX = partBytes[partIdx * 6 + 4];
            byte partY = partBytes[partIdx * 6 + 5];
            byte srcX = this.partBounds[boundsIndex][0];
            byte srcY = this.partBounds[boundsIndex][1];
            byte srcW = this.partBounds[boundsIndex][2];
            byte srcH = this.partBounds[boundsIndex][3];
            int offsetPartX = partX;
            int offsetPartY = partY;
            switch (flip) {
                case 1: {
                    // Mirrors the part inside the frame box: headerW 24, partX 2 and srcW 8 give
                    // 14.
                    offsetPartX = headerW - partX - srcW;
                    break;
                }
                case 2: {
                    offsetPartY = headerH - partY - srcH;
                    break;
                }
                case 3: {
                    offsetPartX = headerW - partX - srcW;
                    offsetPartY = headerH - partY - srcH;
                    break;
                }
            }
            int drawX = offsetPartX + (this.x - offX + baseX);
            int drawY = offsetPartY + (this.y - offY + baseY);
            // Parts lying wholly outside the 176 by 204 area are skipped.
            if (drawX < 176 && drawY < 204 && drawX + srcW > 0 && drawY + srcH > 0) {
                int rotation;
                // Equal flips cancel, if either flip is 0 the other applies, and two different
                // flips combine bit by bit.
                if (flip == partFlip) {
                    rotation = 0;
                } else if (flip == 0 || partFlip == 0) {
                    rotation = flip + partFlip;
                } else {
                    rotation = flip ^ partFlip;
                }
                // The transform values 2, 1 and 3 equal the MIDP Sprite constants TRANS_MIRROR,
                // TRANS_MIRROR_ROT180 and TRANS_ROT180.
                switch (rotation) {
                    case 0: {
                        transform = 0;
                        break;
                    }
                    case 1: {
                        transform = 2;
                        break;
                    }
                    case 2: {
                        transform = 1;
                        break;
                    }
                    case 3: {
                        transform = 3;
                        break;
                    }
                }
                GameCanvas.drawImageRegion(GameCanvas.images[partId], srcX, srcY, srcW, srcH, drawX, drawY, transform);
            }
        }
    }
}
