/*
 * Holds the enum sets for instrument, play mode and practice action; PlayMode is the one stored by
 * LessonPracticeInfo.
 */
package com.sysavan.biggerteaching.data.sdk;

public class XSServiceEnums {
    public enum XSInstrumentMode {
        XS_NO_INSTRUMENT,            //无乐器
        XS_Electronic_Piano_POST,    //电钢琴
        XS_Acoustic_Piano_REAL,      //立式钢琴或者三角钢琴
        XS_Acoustic_FolkGuitar_REAL  //民谣吉他
    }
    /**
     * Constant order is part of the parcel format: LessonPracticeInfo writes ordinal() and reads
     * back with values()[n], so new modes belong at the end.
     */
    public enum PlayMode {
        UNKNOWN_MODE,
        RHYTHM_PRACTICE,
        LEARN_NOTES,
        PHRASE_PRACTICE,          // 乐句练习
        SOLO_PRACTICE,            // 单人独唱
        SOLO_CHALLENGE,           // 听音模唱
        SCORE_PLAY,               // 五线谱网络游戏
        SCORE_PLAY_SYN,           // 五线谱网络同步游戏
        SCORE_PLAY_FOR_TEACH      // 云端游戏，从老师布置的课程进入乐句练习
    }

    public enum XSPracticeAction {
        XS_ACT_START ,
        XS_ACT_NEXT,
        XS_ACT_SCORE_LIST,
        XS_ACT_UPGRAGEAPP,
    }
}
