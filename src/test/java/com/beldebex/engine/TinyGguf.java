package com.beldebex.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Writes a tiny llama GGUF: one block, 32 wide, a vocabulary of <unk> <s> </s> and the 256 byte
 * tokens, random F32 weights. Only printable ASCII tokens get embeddings, so greedy output is text.
 */
final class TinyGguf {

    private static final int VOCAB = 259;
    private static final int WIDTH = 32;
    private static final int FF = 64;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private TinyGguf() {
    }

    static File write(File file) throws IOException {
        TinyGguf g = new TinyGguf();
        String[][] tensors = {
            {"token_embd.weight", "32", "259"}, {"output_norm.weight", "32"}, {"blk.0.attn_norm.weight", "32"},
            {"blk.0.attn_q.weight", "32", "32"}, {"blk.0.attn_k.weight", "32", "32"}, {"blk.0.attn_v.weight", "32", "32"},
            {"blk.0.attn_output.weight", "32", "32"}, {"blk.0.ffn_norm.weight", "32"},
            {"blk.0.ffn_gate.weight", "32", "64"}, {"blk.0.ffn_up.weight", "32", "64"}, {"blk.0.ffn_down.weight", "64", "32"}};
        g.bytes("GGUF".getBytes(StandardCharsets.US_ASCII)).u32(3).u64(tensors.length).u64(15);
        g.key("general.architecture", 8).str("llama");
        for (String[] kv : new String[][] {{"context_length", "2048"}, {"embedding_length", "32"}, {"block_count", "1"},
                {"feed_forward_length", "64"}, {"attention.head_count", "4"}, {"attention.head_count_kv", "4"}}) {
            g.key("llama." + kv[0], 4).u32(Integer.parseInt(kv[1]));
        }
        g.key("llama.attention.layer_norm_rms_epsilon", 6).f32(1e-5f);
        g.key("tokenizer.ggml.model", 8).str("llama");
        g.key("tokenizer.ggml.tokens", 9).u32(8).u64(VOCAB).str("<unk>").str("<s>").str("</s>");
        for (int b = 0; b < 256; b++) g.str(String.format("<0x%02X>", b));
        g.key("tokenizer.ggml.scores", 9).u32(6).u64(VOCAB);
        for (int i = 0; i < VOCAB; i++) g.f32(0f);
        g.key("tokenizer.ggml.token_type", 9).u32(5).u64(VOCAB).u32(2).u32(3).u32(3);
        for (int b = 0; b < 256; b++) g.u32(6);
        g.key("tokenizer.ggml.unknown_token_id", 4).u32(0);
        g.key("tokenizer.ggml.bos_token_id", 4).u32(1);
        g.key("tokenizer.ggml.eos_token_id", 4).u32(2);
        long offset = 0;
        for (String[] t : tensors) {
            g.str(t[0]).u32(t.length - 1);
            long n = 1;
            for (int d = 1; d < t.length; d++) {
                g.u64(Long.parseLong(t[d]));
                n *= Long.parseLong(t[d]);
            }
            g.u32(0).u64(offset);
            offset += (n * 4 + 31) / 32 * 32;
        }
        g.align();
        Random random = new Random(7);
        for (String[] t : tensors) {
            boolean norm = t.length == 2;
            int rows = t.length == 2 ? 1 : Integer.parseInt(t[2]);
            int cols = Integer.parseInt(t[1]);
            for (int r = 0; r < rows; r++) {
                boolean silent = t[0].startsWith("token_embd") && (r < 3 + 0x20 || r > 3 + 0x7e);
                for (int c = 0; c < cols; c++) g.f32(norm ? 1f : silent ? 0f : (float) random.nextGaussian() * 0.5f);
            }
            g.align();
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            g.out.writeTo(f);
        }
        return file;
    }

    private TinyGguf bytes(byte[] b) {
        out.write(b, 0, b.length);
        return this;
    }

    private TinyGguf le(int size, long v) {
        ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v);
        return bytes(java.util.Arrays.copyOf(buf.array(), size));
    }

    private TinyGguf u32(long v) {
        return le(4, v);
    }

    private TinyGguf u64(long v) {
        return le(8, v);
    }

    private TinyGguf f32(float v) {
        return le(4, Float.floatToIntBits(v) & 0xffffffffL);
    }

    private TinyGguf str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return u64(b.length).bytes(b);
    }

    private TinyGguf key(String name, int type) {
        return str(name).u32(type);
    }

    private TinyGguf align() {
        while (out.size() % 32 != 0) out.write(0);
        return this;
    }
}
