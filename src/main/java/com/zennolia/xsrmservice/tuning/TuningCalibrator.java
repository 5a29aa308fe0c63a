/*
 * Collects PeakInfo samples for note indices 27 to 51, keeps them in SharedPreferences xs_ap, and
 * derives correction. Correction is the mean of startTime-to-frequency ratios that lie within one
 * standard deviation of their mean. load restores one sample per index plus the saved correction,
 * and addSample appends. calibrate computes correction and then averages lists longer than 20.
 * save collapses every list to one averaged sample before writing.
 */
package com.zennolia.xsrmservice.tuning;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.zennolia.xsrmservice.PeakInfo;
import com.zennolia.xsrmservice.pitch2.NoteTable;

import java.util.ArrayList;
import java.util.List;

public class TuningCalibrator {
    private NoteTable  tableRef=new NoteTable();
    /**
     * Samples per index in arrival order; a list is created with its first element, so it is never
     * empty.
     */
    private SparseArray<List<PeakInfo>> samples=new SparseArray<>();

    public TuningCalibrator(){
        tableRef.buildTable();
    }

    // 样本数超过count的音阶合并为一个平均样本
    private void mergeSamples(int count){
        for(int i= 27;i<=51;i++){
            List<PeakInfo> v=samples.get(i,null);
            if(v==null)continue;
            if(v.size()<=count)continue;
            PeakInfo first=v.get(0);
            int sz=v.size();
            for(int k=1;k<sz;k++){

                PeakInfo info=v.get(k);
                first.strength+=info.strength;
                first.startTime+=info.startTime;
                first.duration+=info.duration;
            }
            first.strength/=sz;
            first.startTime/=sz;
            first.duration/=sz;
            v.clear();
            v.add(first);
        }
    }
    /**
     * Set by calibrate or restored by load; 1.0 until either runs.
     */
    public float  correction=1.0f;
    public void    calibrate(){
        final  List<Double> ratios=new ArrayList<>();
        double ratioSum=0,ratioSum2=0;
        for(int i= 27;i<=51;i++){
            // Each ratio is a sample's startTime over its index's frequency in a table at the
            // default 440 reference.
            double freq=tableRef.getFrequency(i);
            List<PeakInfo> keeper=samples.get(i,null);
            if(keeper==null)continue;
            int lmt=keeper.size();
            for(int k=0;k<lmt;k++){
                PeakInfo info=keeper.get(k);
                double ratio=info.startTime/freq;
                ratios.add(ratio);
                ratioSum+=ratio;
                ratioSum2+=ratio*ratio;
            }
        }
        int total=ratios.size();
        if(total<=0)return;

        // Population standard deviation from the mean of squares minus the squared mean. If
        // rounding makes that negative, sqrt gives NaN, both bound tests fail, and every ratio is
        // kept.
        double mean=ratioSum/total,dev=Math.sqrt(ratioSum2/total-mean*mean);
        double  maxRatio=mean+dev,minRatio=mean-dev;

        // 只取均值一个标准差范围内的比值求平均
        double  ret=0;
        total=0;
        // Example: ratios 1.00, 1.02 and 1.10 give mean 1.04 and deviation about 0.043, so 1.10 is
        // dropped and correction becomes 1.01.
        for(int i=0,sz=ratios.size();i<sz;i++){
            double  r=ratios.get(i);
            // A ratio within 1.0e-6 of either bound is kept. With a single sample dev is exactly 0,
            // so that sample passes.
            if(r-minRatio<-1.0e-6)continue;
            if(r-maxRatio>1.0e-6)continue;
            ret+=r;
            total++;
        }

        this.correction =total==0?1.0f: (float) (ret/total);
        // Merging runs after the ratios are collected, so this call still uses every sample.
        mergeSamples(20);
    }
    public void load(Context context){
        samples.clear();
        final SharedPreferences params=context.getSharedPreferences("xs_ap", Context.MODE_PRIVATE);
        // Restores one sample per index from keys n<i>_f, n<i>_v and n<i>_p. Entries with a
        // nonpositive value, or strength not above 0.4, are skipped.
        for(int i= 27;i<=51;i++){
            String key="n"+i+"_f";
            if(!params.contains(key))continue;
            PeakInfo  pk=new PeakInfo();
            pk.startTime=params.getFloat("n"+i+"_f",0);
            pk.duration=params.getFloat("n"+i+"_v",0);
            pk.strength=params.getFloat("n"+i+"_p",0);
            if(!(pk.startTime>0 && pk.duration>0 && pk.strength>0.4))continue;

            pk.index=i;
            pk.isSustained =false;

            List<PeakInfo> keeper=new ArrayList<>();
            keeper.add(pk);
            samples.put(i,keeper);
        }
        correction=params.getFloat("xs_apf",1.0f);
    }
    public void    addSample(PeakInfo pk){
        // Indices outside 27 to 51 are ignored.
        if(pk.index<27 || pk.index>51)return;
        List<PeakInfo> keeper=samples.get(pk.index,null);
        if(keeper==null){
            keeper=new ArrayList<>();
            samples.put(pk.index,keeper);
        }
        keeper.add(pk);
    }
    public void    save(Context context){
        // Collapses each list to one averaged sample, the only one written per index.
        mergeSamples(1);
        final SharedPreferences params=context.getSharedPreferences("xs_ap", Context.MODE_PRIVATE);
        for(int i=0,sz=samples.size();i<sz;i++){
            int key=samples.keyAt(i);
            PeakInfo pk=samples.valueAt(i).get(0);
            params.edit().putFloat("n"+key+"_f",(float)pk.startTime).apply();
            params.edit().putFloat("n"+key+"_v",(float)pk.duration).apply();
            params.edit().putFloat("n"+key+"_p",(float)pk.strength).apply();
        }

        params.edit().putFloat("xs_apf",correction).apply();
        params.edit().apply();
    }
}
