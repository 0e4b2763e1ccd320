/*
 * Builds a minimal GGUF version 3 file in a shared 128 KiB little-endian buffer: the header, 15
 * metadata key-values for a one-block llama model with 32-wide embeddings, 11 tensor descriptors,
 * and then F32 tensor data. The random generator has a fixed seed, so each run writes the same
 * bytes. The vocabulary has 259 tokens: <unk>, <s>, </s> and one token per byte value. Zeroed
 * embedding rows leave only <s> and the bytes 0x20 to 0x7E with non-zero embeddings.
 */
package com.beldebex.engine;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** Writes a tiny llama GGUF of random weights whose only embedded tokens are <s> and printable bytes. */
final class TinyGguf {

    /**
     * A single static buffer is reused by every call; write is synchronized so that two tests
     * cannot interleave writes to it.
     */
    private static final ByteBuffer B = ByteBuffer.allocate(1 << 17).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * A GGUF string is an 8-byte length followed by the UTF-8 bytes, with no terminator.
     */
    private static ByteBuffer str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return B.putLong(b.length).put(b);
    }

    /**
     * Writes the key name and its value type (4 uint32, 5 int32, 6 float32, 8 string, 9 array);
     * the caller then writes the value.
     */
    private static ByteBuffer key(String name, int type) {
        return str(name).putInt(type);
    }

    static synchronized File write() throws IOException {
        String[] tensors = {"token_embd 32 259", "output_norm 32", "blk.0.attn_norm 32", "blk.0.attn_q 32 32",
            "blk.0.attn_k 32 32", "blk.0.attn_v 32 32", "blk.0.attn_output 32 32", "blk.0.ffn_norm 32",
            "blk.0.ffn_gate 32 64", "blk.0.ffn_up 32 64", "blk.0.ffn_down 64 32"};
        // Magic, version 3, 11 tensors, then 15 key-values: architecture, six llama sizes,
        // epsilon, tokenizer model, tokens, scores, token_type, and three special ids.
        B.clear().put("GGUF".getBytes(StandardCharsets.US_ASCII)).putInt(3).putLong(tensors.length).putLong(15);
        key("general.architecture", 8);
        str("llama");
        for (String kv : new String[] {"context_length 2048", "embedding_length 32", "block_count 1",
                "feed_forward_length 64", "attention.head_count 4", "attention.head_count_kv 4"}) {
            key("llama." + kv.split(" ")[0], 4).putInt(Integer.parseInt(kv.split(" ")[1]));
        }
        key("llama.attention.layer_norm_rms_epsilon", 6).putFloat(1e-5f);
        key("tokenizer.ggml.model", 8);
        str("llama");
        // An array of type 8 (strings) with 259 entries, which the next lines write.
        key("tokenizer.ggml.tokens", 9).putInt(8).putLong(259);
        str("<unk>");
        str("<s>");
        str("</s>");
        for (int b = 0; b < 256; b++) str(String.format("<0x%02X>", b));
        // Declares 259 float32 scores and skips over their 259 * 4 bytes without writing them.
        key("tokenizer.ggml.scores", 9).putInt(6).putLong(259).position(B.position() + 259 * 4);
        // An int32 array: <unk> is 2 (unknown), <s> and </s> are 3 (control), and each of the 256
        // byte tokens is 6 (byte).
        key("tokenizer.ggml.token_type", 9).putInt(5).putLong(259).putInt(2).putInt(3).putInt(3);
        for (int b = 0; b < 256; b++) B.putInt(6);
        key("tokenizer.ggml.unknown_token_id", 4).putInt(0);
        key("tokenizer.ggml.bos_token_id", 4).putInt(1);
        key("tokenizer.ggml.eos_token_id", 4).putInt(2);
        long offset = 0;
        for (String t : tensors) {
            // Appending " 1" gives one-dimensional tensors a second size of 1: "output_norm 32"
            // becomes output_norm, 32, 1, while "blk.0.ffn_down 64 32" gives f[1] = 64 and f[2] =
            // 32.
            String[] f = (t + " 1").split(" ");
            // The dimension count is the number of size words; the first size is always written.
            str(f[0] + ".weight").putInt(t.split(" ").length - 1).putLong(Long.parseLong(f[1]));
            if (!f[2].equals("1")) B.putLong(Long.parseLong(f[2]));
            // Type 0 is F32, and the offset is counted from the start of the data section.
            B.putInt(0).putLong(offset);
            // Every size is a multiple of 32 bytes (token_embd is 32 * 259 * 4 = 33152), so each
            // offset stays 32-aligned.
            offset += Long.parseLong(f[1]) * Long.parseLong(f[2]) * 4;
        }
        // Rounds up to the next multiple of 32 before the data starts, so 1000 becomes 1024.
        B.position((B.position() + 31) / 32 * 32);
        Random random = new Random(7);
        for (String t : tensors) {
            String[] f = (t + " 1").split(" ");
            for (int r = 0; r < Integer.parseInt(f[2]); r++) {
                // Row r of token_embd belongs to token id r; every row except <s> (id 1) and ids
                // 35 to 129, the bytes 0x20 to 0x7E shifted by three, is zeroed.
                boolean silent = f[0].equals("token_embd") && r != 1 && (r < 3 + 0x20 || r > 3 + 0x7e);
                for (int c = 0; c < Integer.parseInt(f[1]); c++) {
                    // Tensors with a second size of 1, the norms, are all ones; other weights are
                    // Gaussian scaled by 0.5.
                    B.putFloat(f[2].equals("1") ? 1f : silent ? 0f : (float) random.nextGaussian() * 0.5f);
                }
            }
        }
        // Resolved against the working directory and overwritten on each call.
        File file = new File("target/tiny-llama.gguf").getAbsoluteFile();
        Files.write(file.toPath(), Arrays.copyOf(B.array(), B.position()));
        return file;
    }
}
