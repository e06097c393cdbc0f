// Local stand-in (replacement) of the app's backend: makes the media its data points to, in code —
// a short sine-tone WAV per track and a solid-colour PNG per track cover / default user avatar.
package backend;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class Media {
    private Media() { }

    /** 16-bit mono PCM WAV, 8 kHz, of a sine tone with a short fade in and out. */
    static byte[] wav(int hz, double seconds) {
        int rate = 8000, samples = (int) (rate * seconds), data = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(data);
        int fade = rate / 20;
        for (int i = 0; i < samples; i++) {
            double env = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 12000 * env));
        }
        return b.array();
    }

    /** A square PNG of one colour ("#rrggbb"; anything else gives grey). */
    static byte[] png(String colour, int size) {
        Color c;
        try { c = Color.decode(colour); } catch (RuntimeException e) { c = Color.GRAY; }
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
