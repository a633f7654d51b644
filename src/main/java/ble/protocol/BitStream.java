package ble.protocol;

public class BitStream {
    public enum SeekMode {
        SET,
        CUR,
        END;
    }

    private int[] bits;
    private int position;

    BitStream(byte[] data) {
        bits = new int[data.length];
        for(int i = 0; i < data.length; i++) {
            bits[i] = data[i];
        }
        this.position = 0;
    }

    public int size() {
        return bits.length*8;
    }

    public int seek(int offset, SeekMode from) {
        switch (from) {
            case SET:
                position = offset;
                break;
            case CUR:
                position += offset;
                break;
            case END:
                position = bits.length + offset;
                break;
        }
        return position;
    }

    public int read(ob.b[] out, int offset, int length) {
        int pos = position + offset;
        ob.b outPos = ob.b.b(0);
        ob.b outByPos = ob.b.b(0);

        ob.b wPos = ob.b.b(pos >> 3);
        ob.b wByPos = ob.b.b(pos - (pos >> 3 << 3));

        while(pos < position + offset + length && pos < this.size()) {
            if(((bits[wPos.intValue()]) & (1 << (7-wByPos.byteValue()))) != 0) {
                int temp = ((out[outPos.intValue()]).intValue()) | (1 << (7-outByPos.intValue()));
                out[outPos.intValue()] = ob.b.b(temp & 0xff);
            } else {
                int temp = (out[outPos.intValue()]).intValue() & (0xffffffff - (1 << (7-outByPos.byteValue())));
                out[outPos.intValue()] = ob.b.b(temp & 0xff);
            }
            pos++;

            if(wByPos.intValue() == 7) {
                wByPos = ob.b.b(0);
                wPos = wPos.b(ob.b.b(1));
            } else {
                wByPos = wByPos.b(ob.b.b(1));
            }

            if(outByPos.intValue() == 7) {
                outByPos = ob.b.b(0);
                outPos = outPos.b(ob.b.b(1));
            } else {
                outByPos = outByPos.b(ob.b.b(1));
            }
        }
        int read = pos - position - offset;
        position = pos;
        return read;
    }
}
