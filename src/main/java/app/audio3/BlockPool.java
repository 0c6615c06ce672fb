/*
 * Keeps a growing list of reusable PCM blocks handed out first-fit under the object's lock.
 * acquireBlock marks a free block busy or creates a new one, releaseBlock clears a block, and
 * processQueue releases everything waiting in a queue. Blocks are never removed, so the list size
 * is the largest number ever held at once.
 */
package app.audio3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BlockPool {
    public List<PcmBlock> blocks = new ArrayList<>();
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 100, 60, TimeUnit.HOURS,
            new LinkedBlockingQueue(), Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * Drains the queue until poll returns null, releasing each block, so it stops at the first
     * empty poll even if other threads add more later.
     */
    public void processQueue(Queue<PcmBlock> pcmBlockQueue) {
        do {
            PcmBlock pcm = pcmBlockQueue.poll();
            if (pcm == null) {
                return;
            }
            releaseBlock(pcm);
        }while(true);
    }

    public synchronized PcmBlock acquireBlock() {
        PcmBlock result = null;
        Iterator<PcmBlock> iterator = blocks.iterator();
        while (iterator.hasNext()) {
            PcmBlock block = iterator.next();
            if (!block.isBusy()) {
                result = block;
                result.setBusy(true);
                break;
            }
        }
        if(result == null){
            result = new PcmBlock();
            result.setBusy(true);
            result.setFrames(0);
            blocks.add(result);
        }
        return result;
    }

    public synchronized void releaseBlock(PcmBlock pcm) {
        pcm.setFrames(0);
        pcm.setBusy(false);
    }
}
