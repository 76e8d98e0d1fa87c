package com.lanletix.sealedsouls.boss;

/**
 * Animation contract shared by the ice boss and its client model: the synced animation ids, their
 * lengths, and the accessors the model reads.
 */
public interface IsoldeAnimated {

    /** No action: the idle loop. */
    int ANIM_IDLE = 0;
    int ANIM_SPEARS = 1;
    int ANIM_CIRCLE = 2;
    int ANIM_PATH = 3;
    int ANIM_REPULSE = 4;
    int ANIM_SUMMON = 5;
    int ANIM_RISE = 6;
    int ANIM_WINTER_CHARGE = 7;
    int ANIM_WINTER_RELEASE = 8;
    int ANIM_STUNNED = 9;
    int ANIM_STORM = 10;
    int ANIM_RAIN = 11;
    int ANIM_RING = 12;
    int ANIM_BEAM = 13;
    int ANIM_COCOON = 14;
    int ANIM_WISPS = 15;
    int ANIM_INTRO = 16;
    int ANIM_DORMANT = 17;

    /** Current animation id. */
    int getAnim();

    /** Elapsed animation ticks at a given interpolated frame, used by the model to play the clip. */
    float getAnimTicks(float partialTick);

    /** Current boss phase. */
    int getPhase();

    /** Length of each animation in ticks, indexed by animation id. */
    int[] ANIM_LENGTH = {0, 20, 25, 20, 12, 30, 60, 80, 20, 40, 60, 40, 25, 70, 100, 40, 160, 0};

    static int lengthOf(int anim) {
        return anim >= 0 && anim < ANIM_LENGTH.length ? ANIM_LENGTH[anim] : 0;
    }
}
