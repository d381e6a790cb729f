/* Part of the stand-ins for the speech scoring SDKs (iFlytek MSC, Chivox, Tencent TAI), whose scoring
   servers can't be had here: the one rule they share, so that scores come from the audio fed. */
package scoring;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the sentence into words and 16 kHz mono 16-bit PCM evenly across them; a word scores the
 * share of its slice's 10 ms frames that are not silence (0..1). The sentence's scores follow:
 * accuracy is the words' mean, integrity the share of words read (over 0.3), fluency the mean of
 * those two, overall the mean of all three.
 */
public class ReadingScorer {
    private static final int FRAME = 160;
    private static final double SILENCE_RMS = 300;

    public final List<String> words = new ArrayList<>();
    public final List<Double> wordScores = new ArrayList<>();
    public double accuracy;
    public double integrity;
    public double fluency;
    public double overall;

    public ReadingScorer(String sentence, byte[] pcm) {
        for (String word : sentence.split("\\s+")) {
            String clean = word.replaceAll("^[^\\p{L}\\p{N}']+|[^\\p{L}\\p{N}']+$", "");
            if (!clean.isEmpty()) {
                words.add(clean);
            }
        }
        int frames = pcm.length / 2 / FRAME;
        int read = 0;
        for (int w = 0; w < words.size(); w++) {
            int from = frames * w / words.size();
            int to = Math.max(from + 1, frames * (w + 1) / words.size());
            int voiced = 0;
            for (int f = from; f < to && f < frames; f++) {
                double sum = 0;
                for (int i = 0; i < FRAME; i++) {
                    int at = (f * FRAME + i) * 2;
                    short sample = (short) ((pcm[at] & 0xff) | (pcm[at + 1] << 8));
                    sum += sample * (double) sample;
                }
                if (Math.sqrt(sum / FRAME) > SILENCE_RMS) {
                    voiced++;
                }
            }
            double score = frames == 0 ? 0 : voiced / (double) (to - from);
            wordScores.add(score);
            accuracy += score / words.size();
            if (score > 0.3) {
                read++;
            }
        }
        integrity = words.isEmpty() ? 0 : read / (double) words.size();
        fluency = (accuracy + integrity) / 2;
        overall = (accuracy + integrity + fluency) / 3;
    }
}
