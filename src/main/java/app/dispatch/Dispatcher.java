/*
 * Holds four untyped slots whose contents depend on the constructor, and each method casts them to
 * the types its own setup put there. Kind 2 fills them with two byte readers and a subtitle state,
 * which decodeFrames uses to turn segmented bitmap subtitle data into cues, inflating it first
 * when it is zlib-compressed. Kind 4 fills three with deques for in-flight call bookkeeping. Any
 * other kind gets a Random and three hash maps, which filterAvailable and selectWeighted use to
 * choose a mirror stream by priority and weight. Calling a method on an instance built for a
 * different purpose fails on its casts.
 */
package app.dispatch;

import source.TrackGroupList;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Pair;

import http.NamedThreadFactory;
import http.Util;

import stream.StreamItem;

import network.NetworkCall;

import log.LogUtil;

import collect.FrozenIterator;
import collect.FrozenList;
import collect.ListUtil;
import collect.SourceList;

import decoding.DecodeOptions;
import decoding.DecodeResult;
import decoding.FrameDecoder;
import decoding.ImageResult;

import subtitle.SubtitleState;

import text.Cue;

import util.ByteReader;
import util.DecodeCallback;
import util.StreamUtil;

import storage.Store;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;

/**
 * Holder whose four slots are used differently depending on the constructor.
 */
public final class Dispatcher implements FrameDecoder {

    /**
     * Lazily created Inflater (kind 2), running-call deque (kind 4), Random (other kinds), the
     * third Store, or a per-group boolean array, depending on the constructor.
     */
    public Object helper;
    /**
     * Compressed-input reader (kind 2), url-to-expiry map (other kinds), the frozen source list,
     * or the track groups; for kind 4 it stays null until ensureExecutor stores the thread pool.
     */
    public Object map;
    /**
     * Inflate output buffer (kind 2), a deque (kind 4), priority-to-expiry map (other kinds), the
     * first Store, or the selected-types array.
     */
    public final Object table;
    /**
     * Subtitle parse state (kind 2), a deque counted by runningCount (kind 4), the cache of past
     * weighted picks (other kinds), the second Store, or a per-group boolean array.
     */
    public final Object state;

    @Override
    public int getTrackType() {
        return 2;
    }

    @Override
    public ImageResult decodeImage(byte[] data, int length, int maxSize) {
        // The length argument is not passed on; only the data and maxSize reach the helper.
        return LogUtil.decodeToResult(this, data, maxSize);
    }

    @Override
    public void decodeFrames(byte[] data, int length, int limit, DecodeOptions options, DecodeCallback callback) {
        // The reader reads bytes from offset length up to length + limit; for example, length 10
        // and limit 100 cover bytes 10 through 109.
        ByteReader array = (ByteReader) map;
        array.wrap(data, length + limit);
        array.setPosition(length);
        // 0x78 marks zlib-compressed data
        if (array.bytesLeft() > 0 && (array.data[array.position] & 0xFF) == 0x78) {
            // One Inflater is created on the first compressed input and reused by later calls.
            if (helper == null) {
                helper = new Inflater();
            }
            Inflater inflater = (Inflater) helper;
            ByteReader inflatedData = (ByteReader) table;
            // If inflation fails, parsing continues over the raw bytes.
            if (StreamUtil.inflate(array, inflatedData, inflater)) {
                array.wrap(inflatedData.data, inflatedData.limit);
            }
        }
        // Each call starts from empty plane, bitmap and palette flags, so a cue never mixes
        // segments from two calls; the palette array itself is only cleared by a palette segment.
        SubtitleState subtitleState = (SubtitleState) state;
        subtitleState.planeWidth = 0;
        subtitleState.planeHeight = 0;
        subtitleState.bitmapX = 0;
        subtitleState.bitmapY = 0;
        subtitleState.bitmapWidth = 0;
        subtitleState.bitmapHeight = 0;
        ByteReader bitmapData = subtitleState.bitmapData;
        bitmapData.resize(0);
        subtitleState.paletteReady = false;
        ArrayList cues = new ArrayList();
        // Each segment starts with a 3-byte header, a type byte and a 16-bit length, so fewer than
        // 3 remaining bytes ends parsing.
        while (array.bytesLeft() >= 3) {
            int end = array.limit;
            int segmentType = array.readUnsignedByte();
            int segmentLength = array.readUnsignedShort();
            int segmentEnd = array.position + segmentLength;
            Cue cue = null;
            // A segment that claims more bytes than remain moves the position to the end, which
            // stops the loop without a cue.
            if (segmentEnd > end) {
                array.setPosition(end);
            } else {
                int[] colours = subtitleState.palette;
                switch (segmentType) {
                    case 0x80:
                        // A cue is built only when plane and bitmap sizes are known, the bitmap
                        // buffer is non-empty and completely filled, and a palette has been read;
                        // otherwise nothing is emitted but the state is still reset below.
                        if (subtitleState.planeWidth == 0 || subtitleState.planeHeight == 0 || subtitleState.bitmapWidth == 0 || subtitleState.bitmapHeight == 0 || bitmapData.limit == 0 || bitmapData.position != bitmapData.limit || !subtitleState.paletteReady) {
                            cue = null;
                        } else {
                            bitmapData.setPosition(0);
                            int totalPixels = subtitleState.bitmapWidth * subtitleState.bitmapHeight;
                            int[] pixels = new int[totalPixels];
                            // Run-length decoded palette indices
                            for (int p = 0; p < totalPixels && bitmapData.bytesLeft() > 0; ) {
                                int colour = bitmapData.readUnsignedByte();
                                if (colour != 0) {
                                    pixels[p++] = colours[colour];
                                    continue;
                                }
                                colour = bitmapData.readUnsignedByte();
                                if (colour == 0) { continue; }
                                int runLen = (colour & +0x40) == 0 ? (colour & +0x3F)
                                        : ((colour & +0x3F) << 8) | bitmapData.readUnsignedByte();
                                // Clamping the run to the pixels left keeps the fill inside the
                                // array.
                                runLen = Math.min(runLen, totalPixels - p);
                                int runColour = (colour & +0x80) == 0 ? colours[0] : colours[bitmapData.readUnsignedByte()];
                                Arrays.fill(pixels, p, p + runLen, runColour);
                                p += runLen;
                            }
                            Bitmap bitmap = Bitmap.createBitmap(pixels, subtitleState.bitmapWidth, subtitleState.bitmapHeight, Bitmap.Config.ARGB_8888);
                            // Position and size are fractions of the plane; for example, bitmapX
                            // 192 on a 1920-wide plane gives 0.1.
                            cue = new Cue(null, null, null, bitmap, (float) subtitleState.bitmapY / subtitleState.planeHeight, 0, 0, (float) subtitleState.bitmapX / subtitleState.planeWidth, 0, Integer.MIN_VALUE,
                                    -3.4028235E38f, (float) subtitleState.bitmapWidth / subtitleState.planeWidth, (float) subtitleState.bitmapHeight / subtitleState.planeHeight, false, -16777216, Integer.MIN_VALUE, 0.0f);
                        }
                        // State is cleared after every display segment, so the next cue needs a
                        // fresh set of size, bitmap and palette segments.
                        subtitleState.planeWidth = 0;
                        subtitleState.planeHeight = 0;
                        subtitleState.bitmapX = 0;
                        subtitleState.bitmapY = 0;
                        subtitleState.bitmapWidth = 0;
                        subtitleState.bitmapHeight = 0;
                        bitmapData.resize(0);
                        subtitleState.paletteReady = false;
                        break;
                    case 0x14:
                        // A palette segment is 2 header bytes followed by 5-byte entries, so a
                        // length of 27 gives 5 entries. Clearing first leaves unlisted indices as
                        // 0, which has zero alpha.
                        if (segmentLength % 5 == 2) {
                            array.skipBytes(2);
                            Arrays.fill(colours, 0);
                            int numEntries = segmentLength / 5;
                            for (int entry = 0; entry < numEntries; entry++) {
                                int index = array.readUnsignedByte();
                                int y = array.readUnsignedByte();
                                int cr = array.readUnsignedByte();
                                int cb = array.readUnsignedByte();
                                int alpha = array.readUnsignedByte();
                                double luma = (double) y;
                                double crOffset = (double) cr - 128.0D;
                                double cbOffset = (double) cb - 128.0D;
                                // Converts Y, Cr, Cb to RGB with each channel clamped to 0..255
                                // and packs the alpha above them; Y 128 with Cr and Cb 128 gives
                                // grey 128,128,128.
                                colours[index] = (alpha << 24) | (StreamUtil.clamp((int) (luma + 1.402D * crOffset), 0, 255) << 16) | (StreamUtil.clamp((int) (luma - 0.34414D * cbOffset - 0.71414D * crOffset), 0, 255) << 8) | StreamUtil.clamp((int) (luma + 1.772D * cbOffset), 0, 255);
                            }
                            subtitleState.paletteReady = true;
                        }
                        break;
                    case 0x15:
                        // After 3 skipped bytes, a flag byte with bit 0x80 marks the first
                        // fragment. It carries a 24-bit size that includes the 4 bytes of width
                        // and height, so a size of 1004 makes a 1000-byte buffer and uses 7 more
                        // header bytes. Later fragments append at the buffer's current position,
                        // and bytes past its capacity are dropped.
                        if (segmentLength >= 4) {
                            array.skipBytes(3);
                            int hasImage = (array.readUnsignedByte() & +0x80) != 0 ? 1 : 0;
                            int dataLength = segmentLength - 4;
                            int dataEnd = dataLength;
                            if (hasImage != 0) {
                                if (dataEnd < 7) {
                                    break;
                                }
                                int remainingData = array.readUnsignedInt24();
                                if (remainingData < 4) {
                                    break;
                                }
                                subtitleState.bitmapWidth = array.readUnsignedShort();
                                subtitleState.bitmapHeight = array.readUnsignedShort();
                                bitmapData.resize(remainingData - 4);
                                dataEnd -= 7;
                            }
                            int writePos = bitmapData.position;
                            int capacity = bitmapData.limit;
                            if (writePos < capacity && dataEnd > 0) {
                                int bytesToRead = Math.min(dataEnd, capacity - writePos);
                                array.readBytes(bitmapData.data, writePos, bytesToRead);
                                bitmapData.setPosition(writePos + bytesToRead);
                            }
                        }
                        break;
                    case 0x16:
                        // Reads the plane size, skips 11 bytes, then reads the bitmap's offset
                        // within the plane.
                        if (segmentLength >= 19) {
                            subtitleState.planeWidth = array.readUnsignedShort();
                            subtitleState.planeHeight = array.readUnsignedShort();
                            array.skipBytes(11);
                            subtitleState.bitmapX = array.readUnsignedShort();
                            subtitleState.bitmapY = array.readUnsignedShort();
                        }
                        break;
                    default:
                        break;
                }
                // The position always jumps to the declared segment end, whatever the case read,
                // so the next header stays aligned.
                array.setPosition(segmentEnd);
            }
            if (cue != null) {
                cues.add(cue);
            }
        }
        // Every cue from this call is delivered in a single result.
        callback.accept(new DecodeResult(cues, -9223372036854775807L, -9223372036854775807L));
    }

    @Override
    public void onIdle() {
    }

    /**
     * Remove entries from the map that are not valid.
     */
    public static void removeExpired(long now, HashMap map) {
        // Keys are collected first and removed afterwards, because removing from a HashMap while
        // iterating its entry set throws ConcurrentModificationException.
        ArrayList toRemove = new ArrayList<>();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            // Values are expiry times, and an entry ending exactly at now is removed; with now
            // 1000, 1000 goes and 1001 stays.
            if ((Long) entry.getValue() <= now) {
                toRemove.add(entry.getKey());
            }
        }
        for (int i = 0; i < toRemove.size(); i++) {
            map.remove(toRemove.get(i));
        }
    }

    public ArrayList filterAvailable(List streams) {
        // Create list of streams excluding ones whose url or priority is
        // excluded.
        // Make sure to prune old entries first.
        long systemTime = SystemClock.elapsedRealtime();
        // The url map and the priority map are pruned against elapsed realtime first. Then a
        // stream is kept only if neither its url nor its priority still has an entry. Input order
        // is preserved.
        HashMap<String, Long> failures = (HashMap<String, Long>) map;
        removeExpired(systemTime, failures);
        HashMap<Integer, Long> links = (HashMap<Integer, Long>) table;
        removeExpired(systemTime, links);
        ArrayList available = new ArrayList();
        for (int i = 0; i < streams.size(); i++) {
            StreamItem item = (StreamItem) streams.get(i);
            if (!failures.containsKey(item.url) && !links.containsKey(item.priority)) {
                available.add(item);
            }
        }
        return available;
    }

    public synchronized int runningCount() {
        // Sums the sizes of the two kind-4 deques under the instance lock.
        return ((ArrayDeque) state).size() + ((ArrayDeque) helper).size();
    }

    // Returns a suitable mirror stream based on weighting
    public StreamItem selectWeighted(List streams) {
        ArrayList<StreamItem> available = filterAvailable(streams);
        // With zero or one available stream, there is nothing to weigh, so the result is that
        // stream or null.
        if (available.size() < 2) {
            return (StreamItem) ListUtil.firstOrDefault(available, null);
        }
        // Sorting by priority, then url, puts the lowest priority value first and gives a fixed
        // order within a priority.
        Collections.sort(available, new SortComparator(0));
        ArrayList<Pair<String, Integer>> toPickFrom = new ArrayList();
        StreamItem chosen = null;
        int firstPriority = available.get(0).priority;
        for (int i = 0; i < available.size(); i++) {
            StreamItem stream = available.get(i);
            // Collects url and weight for the leading run of streams sharing the first priority.
            // If only one stream has that priority, it wins outright.
            if (firstPriority == stream.priority) {
                Integer weight = stream.weight;
                String url = stream.url;
                toPickFrom.add(new Pair<>(url, weight));
            } else {
                if (toPickFrom.size() == 1) {
                    return available.get(0);
                }
                break;
            }
        }
        // Past picks are cached by the list of url and weight pairs. A later call with the same
        // candidates in the same order returns the same stream instead of drawing again.
        HashMap<List<Pair<String, Integer>>, StreamItem> lastPlayed = (HashMap<List<Pair<String, Integer>>, StreamItem>) state;
        StreamItem result = lastPlayed.get(toPickFrom);
        if (result != null) {
            return result;
        }
        // The sorted list's prefix holds exactly the streams whose pairs were collected.
        List<StreamItem> weightedPicks = (List<StreamItem>) available.subList(0, toPickFrom.size());
        int total = 0;
        for (int i = 0; i < weightedPicks.size(); i++) {
            StreamItem stream = weightedPicks.get(i);
            total += stream.weight;
        }
        int running, picked, last;
        Random random = (Random) helper;
        // nextInt needs a positive total, so the weights must sum above zero. With weights 3 and
        // 1, the total is 4: draws 0 to 2 pick the first stream and 3 picks the second.
        picked = random.nextInt(total);
        running = 0;
        last = 0;
        while (last < weightedPicks.size()) {
            chosen = weightedPicks.get(last);
            running += chosen.weight;
            if (picked < running) {
                break;
            }
            last++;
        }
        if (chosen == null) {
            chosen = (StreamItem) ListUtil.pickWeighted(weightedPicks);
        }
        lastPlayed.put(toPickFrom, chosen);
        return chosen;
    }

    public synchronized void ensureExecutor() {
        // Created once under the lock. The pool has no core threads, an unbounded maximum and a
        // 60-second idle timeout. A SynchronousQueue hands each task straight to a thread,
        // starting a new thread when none is idle.
        if ((ThreadPoolExecutor) map == null) {
            TimeUnit unit = TimeUnit.SECONDS;
            SynchronousQueue syncQ = new SynchronousQueue();
            String clientName = Util.clientName;
            String name = clientName + " Dispatcher";
            NamedThreadFactory threadFactory = new NamedThreadFactory(name, false);
            map = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, unit, syncQ, threadFactory);
        }
    }

    public void promoteCalls() {
        byte[] emptyBytes = Util.EMPTY_BYTES;
        ArrayList executableCalls = new ArrayList();
        synchronized (this) {
            Iterator iterator = ((ArrayDeque) table).iterator();
            if (iterator.hasNext()) {
                if (iterator.next() != null) {
                    throw new ClassCastException();
                }
                if (((ArrayDeque) state).size() < 64) {
                    throw null;
                }
            }
            runningCount();
        }
        if (executableCalls.size() > 0) {
            Object obj = executableCalls.get(0);
            if (obj == null) {
                ensureExecutor();
                throw null;
            }
            throw new ClassCastException();
        }
    }

    public void onCallFinished(NetworkCall call) {
        ArrayDeque runningCalls = (ArrayDeque) helper;
        synchronized (this) {
            // Removal happens under the lock, and a call missing from the running deque raises
            // AssertionError. promoteCalls then runs after the lock is released.
            if (!runningCalls.remove(call)) {
                throw new AssertionError("Call wasn't in-flight!");
            }
        }
        promoteCalls();
    }

    /**
     * Kind 2 prepares subtitle decoding, kind 4 prepares call deques, and any other value prepares
     * weighted stream selection.
     */
    public Dispatcher(int kind) {
        switch (kind) {
            case 2: {
                map = new ByteReader();
                this.table = new ByteReader();
                this.state = new SubtitleState();
                return;
            }
            case 4: {
                this.table = new ArrayDeque();
                state = new ArrayDeque();
                helper = new ArrayDeque();
                return;
            }
            default: {
                Random random = new Random();
                state = new HashMap<>();
                helper = random;
                map = new HashMap<>();
                this.table = new HashMap<>();
                return;
            }
        }
    }

    public Dispatcher(SourceList source, Store first, Store second, Store third) {
        FrozenList list;
        // A null source becomes the shared empty list, and any other source is copied into a
        // frozen list.
        if (source != null) {
            list = FrozenList.copyOf(source);
        } else {
            FrozenIterator emptyIterator = FrozenList.EMPTY_ITERATOR;
            list = SourceList.EMPTY;
        }
        map = list;
        this.table = first;
        this.state = second;
        this.helper = third;
    }

    public Dispatcher(TrackGroupList groups, boolean[] selectedTypes) {
        int groupCount;
        this.map = groups;
        this.table = selectedTypes;
        groupCount = groups.length;
        // Both arrays hold one flag per group, and all start false.
        this.state = new boolean[groupCount];
        this.helper = new boolean[groupCount];
    }
}
