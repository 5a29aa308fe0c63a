/*
 * Background job that dumps a list of Sample2 strokes as raw 16-bit values, stroke after stroke,
 * with no count or separator between them.
 */
package com.zennolia.xsrmservice.practice;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import com.zennolia.xsrmservice.route.ChartBuilder;
import com.zennolia.xsrmservice.route.Sample2;

class SaveDoodleTask implements Runnable
{
    final String path;
    final List strokes;

    /**
     * 先写入临时文件，再重命名为目标文件
     */
    @Override
    public void run()
    {

        String file = path;
        List strokes = this.strokes;
        Date lastDate = ChartBuilder.lastDate;

        try {
            // The temp name swaps .xss for .xs_, e.g. a/b.xss gives a/b.xs_; a path without .xss
            // makes the temp name equal the target.
            file= file.replace(".xss", ".xs_");
            File tempFile = new File(file);
            FileOutputStream fs = new FileOutputStream(tempFile);
            BufferedOutputStream bs = new BufferedOutputStream(fs);
            DataOutputStream ds = new DataOutputStream(bs);
            try {
            int size = strokes.size();

            for(int i = 0; i < size; ++i) {
                Sample2 sample = (Sample2)strokes.get(i);
                short[] pts = sample.samples;

                for(int j = 0; j < pts.length; ++j) {
                    // DataOutputStream writes each short big-endian, two bytes per sample.
                    ds.writeShort(pts[j]);
                }
            }

            } finally {
            // Closing the buffered stream flushes it and closes the file stream beneath it.
            bs.close();
            }
            tempFile.renameTo(new File(path));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    SaveDoodleTask(final MusicPerformAIView owner,final String path, final List strokes) {
        this.path= path;
        this.strokes= strokes;
    }
}
