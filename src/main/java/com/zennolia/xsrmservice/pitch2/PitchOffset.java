/*
 * Maps an index to a fixed offset: 0 below 67, -0.1 for 67 to 78, -0.2 from 79 on.
 */
package com.zennolia.xsrmservice.pitch2;

public class PitchOffset
{
    public double   getOffset(int index)
    {
        if(index<67){
            return  0;
        }else if(index<79){
            return  -0.1;
        }
        return  -0.2;
    }
}
