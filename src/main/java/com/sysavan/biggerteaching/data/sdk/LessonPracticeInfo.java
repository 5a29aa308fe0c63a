/*
 * Carries one practice record (title, book and piece numbers, attempt counts, best score and play
 * mode) through an Android Parcel. writeToParcel and the private Parcel constructor must handle
 * the seven fields in the same order. CREATOR is how the framework rebuilds an instance from that
 * stream.
 */
package com.sysavan.biggerteaching.data.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class LessonPracticeInfo implements Parcelable {
    public String title;        //歌曲名
    public int book_id;         //歌的编号
    public int piece_id;        //篇编号
    public int count = 1;       //挑战次数
    public int countAll = 0;    //可挑战次数
    public int HighScore = 0;   //最高分数
    public XSServiceEnums.PlayMode play_mode;   //玩法模式，不同玩法有不同的score

    public LessonPracticeInfo(){
    }

    private LessonPracticeInfo(Parcel source) {
        title = source.readString();
        book_id = source.readInt();
        piece_id = source.readInt();
        count = source.readInt();
        countAll = source.readInt();
        HighScore = source.readInt();
        // The mode travels as its ordinal, so values()[4] yields SOLO_PRACTICE; reordering
        // PlayMode changes what previously written records decode to.
        play_mode = XSServiceEnums.PlayMode.values()[source.readInt()];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(book_id);
        dest.writeInt(piece_id);
        dest.writeInt(count);
        dest.writeInt(countAll);
        dest.writeInt(HighScore);
        // play_mode must be set before writing, because ordinal() is called on it here.
        dest.writeInt(play_mode.ordinal());
    }

    public static final Parcelable.Creator<LessonPracticeInfo> CREATOR = new Parcelable.Creator<LessonPracticeInfo>() {
        @Override
        public LessonPracticeInfo createFromParcel(Parcel source) {
            return new LessonPracticeInfo(source);
        }

        @Override
        public LessonPracticeInfo[] newArray(int size) {
            return new LessonPracticeInfo[size];
        }
    };
}
