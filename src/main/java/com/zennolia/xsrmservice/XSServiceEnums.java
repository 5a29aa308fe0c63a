/*
 * Groups the enums used across the practice service, together with a converter from report mark
 * types to short display labels. Declaration order fixes each constant's ordinal(), so inserting a
 * constant shifts the ordinals of those after it.
 */
package com.zennolia.xsrmservice;

public class XSServiceEnums {
    public static enum PracticeMode {
        UNKNOWN_MODE,
        RHYTHM_PRACTICE,
        LEARN_NOTES,
        PHRASE_PRACTICE,
        SOLO_PRACTICE,
        SOLO_CHALLENGE,
        SCORE_PLAY,
        SCORE_PLAY_FOR_SYN,
        SCORE_PLAY_FOR_TEACH,
        SOLO_PRACTICE_GDX,
        SOLO_CHALLENGE_GDX,
        INTELLI_ECHO,
        SCORE_PLAY_SVG,
        PHRASE_PRACTICE_20AUG,
        SOLO_PRACTICE_20AUG,
        SOLO_CHALLENGE_20AUG,
        SCORE_PLAY_SVG_20AUG,
        NOTE_LEARNING_AI,
        PHRASE_PROMOTE_AI,
        MUSIC_PERFORM_AI,
        SCORE_VIEWER,
        SCORE_PLAY_SVG_21JAN,
        MUSIC_PERFORM_TASK,
        MUSIC_PERFORM_RANGE,
        PRACTICE_SERVICE,
        SERIVCE_FOR_HANDMODE,
        NOTE_TEACHING,
        TEACHING_PHRASE_PROMOTE_AI,
        TEACHING_MUSIC_PERFORM_AI,
        TEACHING_SCORE_PLAY_SVG_21JAN
    }

    public static enum InstrumentType {
        XS_NO_INSTRUMENT,
        XS_Electronic_Piano_POST,
        XS_Acoustic_Piano_REAL,
        XS_Acoustic_FolkGuitar_REAL,
        XS_Acoustic_Voice_POST,
        XS_Acoustic_Piano_POST,
    }

    public enum PracticeStatusType {
        XS_PS_UNKNOWN,
        XS_PS_MESSAGE,
        XS_PS_DOWNLOADING,
        XS_PS_DOWNLOADED,
        XS_PS_ERROR,
        XS_PS_DATA_READY
    }

    public enum ReportMarkType {
        MATCHED,
        START_NOTE,
        END_NOTE,
        FASTER_THAN_BEAT,
        SLOWER_THAN_BEAT,
        MISSING_BEAT,
        ERROR_INPUT,
        EXTRA_INPUT,
        PAUSED,
        PITCH_HIGHER,
        PITCH_LOWER,
        PITCH_RISE_TO_CORRECT,
        PITCH_DROP_TO_CORRECT
    }

    /**
     * PracticeEngine.addRecordedNote checks LOW_CREDIT, GENERATED_CORRECTLY and GENERATED_BADLY by
     * name, so a new constant would not trigger a rebuild unless it is added to that check.
     */
    public enum GenerationResult {
        NOT_GENERATED,
        LOW_CREDIT,
        GENERATED_CORRECTLY,
        GENERATED_BADLY
    }

    /**
     * Returns a one-word label for each mark type. A null argument throws NullPointerException, as
     * switching on a null enum does, and the default branch only matters for constants added later
     * without a case.
     */
    public static String ReportMarkTypeToString(ReportMarkType markType) {
        switch (markType) {
            case MATCHED:
                return "Matched";
            case START_NOTE:
                return "Start";
            case END_NOTE:
                return "End";
            case FASTER_THAN_BEAT:
                return "Faster";
            case SLOWER_THAN_BEAT:
                return "Slower";
            case MISSING_BEAT:
                return "Missing";
            case ERROR_INPUT:
                return "Error";
            case EXTRA_INPUT:
                return "Extra";
            case PAUSED:
                return "Pause";
            case PITCH_HIGHER:
                return "Higher";
            case PITCH_LOWER:
                return "Lower";
            case PITCH_RISE_TO_CORRECT:
                return "Rise";
            case PITCH_DROP_TO_CORRECT:
                return "Drop";
            default:
                return "Unknown";
        }
    }

}
