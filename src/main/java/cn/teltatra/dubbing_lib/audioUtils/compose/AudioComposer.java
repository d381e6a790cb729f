/*
 * Splices dubbing clips into an original track, writing the result to a new file, and reports
 * success or failure on the Android main thread. For each clip, the original is copied up to where
 * the clip starts. The clip is then mixed with the matching stretch of the original, one 512-byte
 * block at a time. After the last clip, the rest of the original is appended. One input stream on
 * the original is shared across all clips, so each step continues from where the previous step
 * stopped reading. Mixing decodes both blocks as 16-bit little-endian samples and averages them.
 */
package cn.teltatra.dubbing_lib.audioUtils.compose;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * 音轨合成操作
 */
public class AudioComposer {

    /**
     * 采样频率
     */
    private static final int SAMPLERATE = 44100;
    /**
     * 录音声道数
     */
    private static final int CHANNEL = 2;
    /**
     * 录音样本规格
     */
    private static final int AUDIO_FORMAT = 16;
    /**
     * 字节数目
     */
    private static final int BYTE_SIZE = 8;

    /**
     * @param desFilePath  原始音轨地址
     * @param filePaths    音轨地址列表
     * @param composePath  合成音轨地址
     * @param originDelete 是否删除原始音轨
     * @param endTimeList  音轨地址列表所对应的结束时间列表（毫秒）
     * @param durationList 音轨地址列表所对应的时长列表（毫秒）
     */
    public static void composeAudio(final String desFilePath, List<String> filePaths,
                                    final String composePath, boolean originDelete,
                                    List<Long> endTimeList, List<Long> durationList,
                                    final ComposeAudioInterface composeAudioInterface) {
        // 每次读取的缓冲区大小
        int buf_size = 512;
        long audioSegSize;// 需要合并的音轨长度
        long desiredFileByteNum;// 最终合成的音轨长度

        // 以每次以bufsize的长度进行读取
        byte[] buffer = new byte[buf_size];
        byte[] audioChunk = new byte[buf_size];

        // Points either at audioChunk (no original) or at buffer, because the mix writes its
        // result back into the first track's array.
        byte[] mixByte;
        byte[][] bMulRoadAudioes = new byte[2][];
        // Both callbacks are posted through this main-looper handler, so they always run on the
        // main thread whatever thread calls composeAudio.
        final Handler handler = new Handler(Looper.getMainLooper());

        // 原始音轨流
        FileInputStream desInputStream = FileFunction.GetFileInputStreamFromFile(desFilePath);
        // 目标文件
        FileOutputStream fileOutputStream = FileFunction.GetFileOutputStreamFromFile(composePath);
        // Any exception in the clip loop, including a short endTimeList or durationList, posts
        // composeFail and returns without calling composeSuccess.
        try {
            // k indexes three parallel lists, so endTimeList and durationList need at least
            // filePaths.size() entries.
            for (int k = 0; k < filePaths.size(); k++) {
                // Converts milliseconds to a byte count for 16-bit stereo at 44.1 kHz, 176.4 bytes
                // per ms; e.g. 1000 ms gives 176400 bytes.
                audioSegSize = (long) (endTimeList.get(k) * ((float) SAMPLERATE * (AUDIO_FORMAT / BYTE_SIZE)
                        * CHANNEL) / 1000.0f);
                System.out.println("audioSegSize: " + audioSegSize);
                // Same conversion for the clip length, e.g. 2000 ms gives 352800 bytes.
                desiredFileByteNum = (long) (durationList.get(k) * ((float) SAMPLERATE * (AUDIO_FORMAT / BYTE_SIZE)
                        * CHANNEL) / 1000.0f);
                System.out.println("desiredFileByteNum: " + desiredFileByteNum);

                // End minus duration gives the clip's start in bytes. For example, end 5000 ms and
                // duration 2000 ms give 882000 − 352800 = 529200 bytes of original copied first. A
                // zero or negative value copies nothing.
                long audioOffset = audioSegSize - desiredFileByteNum;
                System.out.println("audioOffset: " + audioOffset);
                //先处理配音不足的脏音轨文件
                while (desInputStream != null && audioOffset > 0) {
                    // Whole 512-byte buffers are read, so the output can run up to one buffer past
                    // audioOffset; a short read writes only the bytes it read.
                    int count = desInputStream.read(buffer);
                    // read returns -1 at end of stream, which ends the copy early.
                    if (count <= 0) {
                        break;
                    }
                    audioOffset -= count;
                    fileOutputStream.write(buffer, 0, count);
                }
                // 再处理配音有效音轨文件
                FileInputStream addInputStream = FileFunction.GetFileInputStreamFromFile(filePaths.get(k));
                while (addInputStream != null) {
                    int countTmp = addInputStream.read(audioChunk);
                    // The clip stops at its own end or once the duration budget is used up. The
                    // check comes before the write, so the last block written can run past the
                    // duration by less than one buffer.
                    if (countTmp <= 0 || desiredFileByteNum <= 0) {
                        break;
                    }
                    // A short final read is padded with silence, not the previous chunk's bytes.
                    Arrays.fill(audioChunk, countTmp, buf_size, (byte) 0);
                    // With no original stream, the clip block is written unmixed.
                    if (desInputStream == null) {
                        mixByte = audioChunk;
                    } else {
                        // The original stream moves forward in step with the dub so the tail copy
                        // later resumes after the mixed region; past its end it gives silence.
                        int desCount = desInputStream.read(buffer);
                        Arrays.fill(buffer, Math.max(desCount, 0), buf_size, (byte) 0);
                        bMulRoadAudioes[0] = buffer;
                        bMulRoadAudioes[1] = audioChunk;
                        mixByte = mixRawAudioBytes(bMulRoadAudioes);
                    }
                    // A full 512-byte block is always written, so a short final read adds its zero
                    // padding to the output.
                    fileOutputStream.write(mixByte);
                    desiredFileByteNum = desiredFileByteNum - countTmp;
                }
                if (addInputStream != null) {
                    addInputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (composeAudioInterface != null) {
                        composeAudioInterface.composeFail();
                    }
                }
            });
            // Output and input streams are left as they are on this path.
            return;
        }
        //合并完添加剩余的原始脏音轨文件
        try {
            int count;
            // Copies whatever remains of the original after the last mixed region, until read
            // returns -1.
            while (desInputStream != null && (count = desInputStream.read(buffer)) >= 0) {
                fileOutputStream.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // As above, only the failure is posted to the main thread.
            handler.post(() -> {
                if (composeAudioInterface != null) {
                    composeAudioInterface.composeFail();
                }
            });
            return;
        }
        try {
            // The output is closed before any deletion below.
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removes the original and every clip file only after the composed file has been fully
        // written.
        if (originDelete) {
            //源音轨文件（脏音轨）
            FileFunction.DeleteFile(desFilePath);
            //配音有效音轨文件
            for (int i = 0; i < filePaths.size(); i++) {
                FileFunction.DeleteFile(filePaths.get(i));
            }

        }
        // 关闭输入输出流
        try {
            if (desInputStream != null) {
                desInputStream.close();
            }
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The success callback receives composePath, the file written above.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (composeAudioInterface != null) {
                    composeAudioInterface.composeSuccess(composePath);
                }
            }
        });
    }

    /**
     * 混音处理算法
     */
    private static byte[] mixRawAudioBytes(byte[][] rawAudioBytes) {
        // A null or empty input gives null, which makes the caller's write throw and take the
        // failure path.
        if (rawAudioBytes == null || rawAudioBytes.length == 0) {
            return null;
        }
        // 初始化合成音轨
        byte[] realMixAudio = rawAudioBytes[0];
        if (rawAudioBytes.length == 1) {
            return realMixAudio;
        }
        // 判断是否都是相同字节长度的音轨
        for (int rw = 0; rw < rawAudioBytes.length; ++rw) {
            // Tracks of unequal length give null rather than a partial mix.
            if (rawAudioBytes[rw].length != realMixAudio.length) {
                Log.e("app", "column of the road of audio + " + rw + " is diffrent.");
                return null;
            }
        }
        // sMulRoadAudioes存储所有的音轨
        short[][] sMulRoadAudioes = new short[rawAudioBytes.length][rawAudioBytes[0].length / 2];
        for (int row = 0; row < sMulRoadAudioes.length; row++) {
            for (int column = 0; column < sMulRoadAudioes[row].length; column++) {
                // Little-endian decode: bytes 0x34, 0x12 give 0x1234. The short cast restores the
                // sign from the high byte.
                sMulRoadAudioes[row][column] = (short) ((rawAudioBytes[row][column * 2] & 0xff) |
                        (rawAudioBytes[row][column * 2 + 1] & 0xff) << 8);
            }
        }
        // 按下标累加各轨的采样点
        int columnMax = sMulRoadAudioes[0].length;
        short[] sMixRoadAudio = new short[columnMax];
        int mixVal; // 保存：临时的采样点累加值
        int sr = sMulRoadAudioes.length; // (sr)ow
        for (int sc = 0; sc < columnMax; ++sc) { // (sc)olumn
            mixVal = 0;
            for (int sb = 0; sb < sr; ++sb) { // 叠加后取平均值
                // The sum is kept in an int, so adding 16-bit samples cannot overflow before the
                // division.
                mixVal += sMulRoadAudioes[sb][sc];
            }
            // Integer division truncates toward zero. For example, 1000 and −3001 sum to −2001,
            // which gives −1000.
            sMixRoadAudio[sc] = (short) (mixVal / sr);
        }
        //转换合成结果    short --> byte
        for (int sl = 0; sl < sMixRoadAudio.length; ++sl) {
            realMixAudio[sl * 2] = (byte) (sMixRoadAudio[sl] & 0x00FF);
            // Writes the high byte, restoring the little-endian order read above.
            realMixAudio[sl * 2 + 1] = (byte) ((sMixRoadAudio[sl] & 0xFF00) >> 8);
        }
        return realMixAudio;
    }

    /**
     * Implementations are called on the main thread via the handler in composeAudio.
     */
    public interface ComposeAudioInterface {
        //合成成功
        void composeSuccess(String path);

        //合成失败
        void composeFail();
    }

}
