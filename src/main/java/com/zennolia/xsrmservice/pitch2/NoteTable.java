/*
 * Holds 88 notes, indices 0 to 87 named A0 to C8, with index 48 (A4) at the reference frequency
 * and one semitone factor per step. It looks notes up by index or by any of their spellings.
 * buildTable fills the array and the name map from referenceFrequency, so it must run after
 * construction and after setReference. The index lookups read array slots that are null until
 * then. centsDeviation is a static helper needing no table.
 */
package com.zennolia.xsrmservice.pitch2;

import java.util.HashMap;
import java.util.Map;

public class NoteTable {

    /**
     * Frequency given to index 48; 440 by default, otherwise set through setReference.
     */
    private double          referenceFrequency=440.0;
    private NoteEntry[]     notes=new NoteEntry[88];
    /**
     * Each note is keyed by its name, such as A4 or A#/Bb4, and by its sharp and flat spellings.
     */
    private Map<String,NoteEntry>   notesByName=new HashMap<String,NoteEntry>();
    private static NoteTable shared;

    /**
     * The table at the default reference, built once and shared by the engine's data classes.
     */
    public static synchronized NoteTable getShared()
    {
        // Built on first call; the instance is shared, so setReference or buildTable on it affects
        // every caller.
        if(shared==null){
            shared=new NoteTable();
            shared.buildTable();
        }
        return  shared;
    }

    public  static  class   NoteEntry implements Comparable
    {
        public  String  name;
        public  String  letter;
        public  String  sharpName;
        public  String  flatName;
        public  int     index;
        public  double  frequency;
        @Override
        public int compareTo(Object another) {
            NoteEntry ro=(NoteEntry)another;
            return frequency<ro.frequency?-1:
                (frequency>ro.frequency)?1:0;
        }
    };

    /**
     * Takes the frequency for index 39 (C4) and stores the index-48 frequency derived from it:
     * 261.63 gives about 440.0. It returns true only when the value changes, and frequencies stay
     * old until buildTable runs again.
     */
    public  boolean setReference(double v)
    {
        double  citer=(v*2.0/1.0594630943592953/
                1.0594630943592953/1.0594630943592953);
        if(referenceFrequency!=citer){
            referenceFrequency=citer;
            return  true;
        }
        return  false;
    }

    /**
     * Returns freq's offset from base as a percentage of the gap to the next semitone on that
     * side; the gaps are the semitone factor minus 1 above and 1 minus its inverse below. Example:
     * base 440 and freq 446.54 give 6.54/26.16, about 25.
     */
    public  static  double  centsDeviation(double freq,double base)
    {
        /**
         *
         * |              * prevFreq
         * |              |
         * |              |
         * |              * freq            * nextFreq
         * |              |                 |
         * |              |                 |
         * |             base               *
         * ——————————————————————————————————————
         */
        double  nextFreq=base*0.05946309435929531;
        double  prevFreq=base*0.056125687318306579;
        if((freq-base)>0)
        {
            double  rem=freq-base;
            rem/=nextFreq;
            return  100.0*rem;
        }else if((freq-base)<0)
        {
            double  rem=freq-base;
            rem/=prevFreq;
            return  100.0*rem;
        }
        return  0;
    }

    private void    addNote(NoteEntry  item)
    {
        // Indices outside 0 to 87 are dropped, so the build loops can overrun both ends without
        // writing.
        if(item.index<0 || item.index>=notes.length)return;
        notes[item.index]=item;
        notesByName.put(item.name,item);
        notesByName.put(item.sharpName,item);
        notesByName.put(item.flatName,item);
    }

    public  double  getBaseFrequency()
    {
        // Inverse of setReference: the index-39 frequency, 440 times the factor cubed halved,
        // about 261.63 at the default.
        double  citer=(referenceFrequency*1.0594630943592953*
                1.0594630943592953*1.0594630943592953);
        return  citer /2.0;
    }

    public  double  getFrequency(int index)
    {
        if(index<0 || index>=notes.length)return  0;
        return  notes[index].frequency;
    }

    /**
     * Returns 0 for an unknown name; any stored spelling with octave works, e.g. Bb4 or A#/Bb4.
     */
    public  double  getFrequencyByName(String name)
    {
        NoteEntry   entry=notesByName.get(name);
        if(entry!=null){
            return  entry.frequency;
        }
        return  0;
    }

    /**
     * Picks the spelling that begins with accident: the plain name if it has no slash, else the
     * sharp, else the flat spelling, else U. Example: index 49 gives A#4 for A and Bb4 for B;
     * index 50 gives Cb5 for C.
     */
    public  String  findName(int  index,String accident)
    {
        if(index<0 || index>=notes.length)return  "U";
        NoteEntry   entry=notes[index];
        if(!entry.name.contains("/") && entry.name.startsWith(accident)){
            return  entry.name;
        }else if(entry.sharpName.startsWith(accident)){
            return  entry.sharpName;
        }else if(entry.flatName.startsWith(accident)){
            return  entry.flatName;
        }
        return  "U";
    }

    public  int     getIndexByName(String name)
    {
        NoteEntry   entry=notesByName.get(name);
        if(entry!=null){
            return  entry.index;
        }
        return  -1;
    }

    public  String  getName(int index)
    {
        if(index<0 || index>=notes.length)return  "Unknown";
        return  notes[index].name;
    }

    /**
     * Walks four octaves up and four down from index 48 by the semitone factor; each octave's
     * twelfth note is set to exactly double or half the octave's start. The octave number changes
     * at C, and spellings crossing a C carry the neighbouring octave: C5 is also B#4, and B4 is
     * also Cb5.
     */
    public  void    buildTable()
    {
        String  noteChars[]={"A#/Bb","B","C","C#/Db","D","D#/Eb",
                    "E","F","F#/Gb","G","G#/Ab","A"};

        String  shapedChars[]={"A#","A##","B#","C#","C##",
                        "D#","D##","E#","F#","F##",
                        "G#","G##",
                        };
        String  flattenChars[]={"Bb","Cb","Dbb","Db","Ebb","Eb","Fb","Gbb","Gb","Abb","Ab","Bbb"};

        notesByName.clear();

        NoteEntry   entry;
        int tune=4;
        double  citer=referenceFrequency;
        int     index=48;
        entry=new NoteEntry();
        entry.frequency=citer;
        entry.index=index;
        entry.name=noteChars[11]+tune;
        entry.letter=noteChars[11];
        entry.sharpName=shapedChars[11]+tune;
        entry.flatName=flattenChars[11]+tune;
        addNote(entry);
        for(int i=0;i<4;i++){
            double  freq=citer;
            int     cIndex=index;
            for(int j=0;j<11;j++)
            {
                //八度编号在C处变化
                if(j==2)tune++;
                citer*=1.0594630943592953;
                ++index;
                entry=new NoteEntry();
                entry.frequency=citer;
                entry.index=index;
                entry.name=noteChars[j]+tune;
                entry.letter=noteChars[j];
                entry.sharpName=(j==2)?(shapedChars[j]+(tune-1)):(shapedChars[j]+tune);
                entry.flatName=(j==1)?(flattenChars[j]+(tune+1)):(flattenChars[j]+tune);
                addNote(entry);
            }
            citer=freq*2.0;
            index=cIndex+12;
            entry=new NoteEntry();
            entry.frequency=citer;
            entry.index=index;
            entry.name=noteChars[11]+tune;
            entry.letter=noteChars[11];
            entry.sharpName=shapedChars[11]+tune;
            entry.flatName=flattenChars[11]+tune;
            addNote(entry);
        }

        tune=4;
        citer=referenceFrequency;
        index=48;

        for(int i=0;i<4;i++)
        {
            double  freq=citer;
            int     cIndex=index;
            // Mirrors the upward pass, lowering the octave number after writing each C.
            for(int j=10;j>=0;j--)
            {
                citer/=1.0594630943592953;
                --index;
                entry=new NoteEntry();
                entry.frequency=citer;
                entry.index=index;
                entry.name=noteChars[j]+tune;
                entry.letter=noteChars[j];
                entry.sharpName=(j==2)?(shapedChars[j]+(tune-1)):(shapedChars[j]+tune);
                entry.flatName=(j==1)?(flattenChars[j]+(tune+1)):(flattenChars[j]+tune);
                addNote(entry);

                //八度编号在C处变化
                if(j==2)tune--;
            }
            citer=freq/2.0;
            index=cIndex-12;
            entry=new NoteEntry();
            entry.frequency=citer;
            entry.index=index;
            entry.name=noteChars[11]+tune;
            entry.letter=noteChars[11];
            entry.sharpName=shapedChars[11]+tune;
            entry.flatName=flattenChars[11]+tune;
            addNote(entry);
        }
    }

    public  String  getLetter(int index)
    {
        if(index<0 || index>=notes.length)return  "Unknown";
        return  notes[index].letter;
    }

};
