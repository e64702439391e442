package media.dvb;

import c1.g_2;
import c1.h_2;

import java.util.List;

import p1.O_2;

public final class DvbDecoder extends g_2 {

    private final e1.b_2 decoder;

    public DvbDecoder(List initializationData) {
        super("DvbDecoder");

        O_2 reader = new O_2((byte[]) initializationData.get(0));
        int pageId = reader.N();
        int initialSubtitleBits = reader.N();
        decoder = new e1.b_2(pageId, initialSubtitleBits);
    }

    @Override
    protected h_2 A(byte[] data, int dataLength, boolean reset) {
        if (reset) {
            decoder.r();
        }

        List subtitles = decoder.b(data, dataLength);
        return new e1.c_2(subtitles);
    }
}
