/*
 * Lays out a programme guide over a time window as ordered, non-overlapping spans, with uncovered
 * time filled by gap spans. The other helpers then work on that list: they find the span at a
 * time, clamp a time into a span and map times to pixel offsets. They also shift values without
 * wrapping and place half-hour ticks. Clock holds its own synced state, so now is only meaningful
 * after sync. supported gates on a version string.
 */
package com.landevia.lumadock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Pure, Android-free guide layout decisions; empty time remains empty, it is never invented. */
final class GuideTimeline {
    static final class Span {
        final long start, end;
        final int programme;
        /**
         * programme is the row's index in the caller's list, or -1 for a gap.
         */
        Span(long s, long e, int programme){start=s;end=e;this.programme=programme;}
        boolean gap(){return programme<0;}
    }

    /** Bounded clock alignment: remote seconds are anchored to elapsed uptime milliseconds. */
    static final class Clock {
        private long remote, anchor;
        void sync(long epochSeconds, long elapsedMs){remote=epochSeconds;anchor=elapsedMs;}
        boolean ready(){return remote>0;}
        /**
         * Time before the anchor counts as zero, and partial seconds are dropped: anchor 5000,
         * elapsed 7999 gives remote+2.
         */
        long now(long elapsedMs){return remote+Math.max(0, elapsedMs-anchor)/1000;}
    }

    /** Programmes may overlap; the earlier start continues from the previous occupied end so nothing is duplicated. */
    static List<Span> spans(List<long[]> programmes, long windowStart, long windowEnd){
        List<long[]> prepared=new ArrayList<>();
        for(int i=0;i<programmes.size();i++){
            long[] row=programmes.get(i);
            if(row==null||row.length<2||row[1]<=row[0]||row[1]<=windowStart||row[0]>=windowEnd)continue;
            // Keeps the original index, because sorting reorders rows.
            prepared.add(new long[]{row[0],row[1],i});
        }
        Collections.sort(prepared,(a,b)->Long.compare(a[0],b[0]));
        List<Span> spans=new ArrayList<>();
        long cursor=windowStart;
        for(long[] p:prepared){
            // Raising start to cursor trims overlaps: [0,100) then [50,150) in window [0,200)
            // yields [100,150), then a gap [150,200).
            long start=Math.max(cursor, Math.max(windowStart,p[0])), end=Math.min(windowEnd,p[1]);
            if(end<=start)continue;
            if(start>cursor)spans.add(new Span(cursor,start,-1));
            spans.add(new Span(start,end,(int)p[2]));
            cursor=end;
            if(cursor>=windowEnd)break;
        }
        if(cursor<windowEnd)spans.add(new Span(cursor,windowEnd,-1));
        return spans;
    }

    static int at(List<Span> spans,long time){
        for(int i=0;i<spans.size();i++)if(time>=spans.get(i).start&&time<spans.get(i).end)return i;
        // A time outside every span maps to the first or last span; -1 only when empty.
        return spans.isEmpty()?-1:(time<spans.get(0).start?0:spans.size()-1);
    }

    static long within(Span span,long time){return Math.max(span.start,Math.min(span.end-1,time));}
    /**
     * Time 150 over 100..200 at width 400 gives 200.
     */
    static int pixel(long time,long start,long end,int width){return end<=start||width<=0?0:(int)Math.max(0,Math.min(width,Math.round((time-start)*1d/(end-start)*width)));}
    /**
     * Overflow shows as the sum's sign differing from both operands.
     */
    static long shifted(long base,long delta,long minimum,long maximum){long sum=base+delta;boolean overflow=((base^sum)&(delta^sum))<0;return Math.max(minimum,Math.min(maximum,overflow?(delta<0?Long.MIN_VALUE:Long.MAX_VALUE):sum));}

    /**
     * Rounds up to a multiple of 1800; -100 gives 0.
     */
    static long firstTick(long epochSeconds){long step=1800,r=((epochSeconds%step)+step)%step;return r==0?epochSeconds:epochSeconds+step-r;}

    static boolean supported(String version,boolean advertised){
        if(advertised)return true;
        if(version==null||!version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}"))return false;
        String[] parts=version.split("\\.");int major=Integer.parseInt(parts[0]),minor=Integer.parseInt(parts[1]),patch=Integer.parseInt(parts[2]);
        // 1.0.15 fails; 1.0.16 and 1.1.0 pass.
        return major>1||major==1&&(minor>0||patch>=16);
    }
}
