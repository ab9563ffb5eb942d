/*
 * Reads a fixed count of 16-bit stereo frames from a WAV file, averages each frame into one mono
 * float and fingerprints the result, titling it with the file name.
 */
package com.example.recognitiondevice.fingerprinting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//读取.wav文件的函数
public class ReadFile {

    public Fingerprint fingerprint;
    public String Title;
    public String Album;
    public String Artist;

    private void getTabs(String filename){
        this.Title = filename;
        this.Album = "";
        this.Artist = "";
    }
    public void readFile(File file, int AUDIO_LENGTH) throws Exception {
        // 存放wav文件的左右声道数据
        float[] dataL = new float[AUDIO_LENGTH];
        float[] dataR = new float[AUDIO_LENGTH];
        ByteBuffer buf = ByteBuffer.allocate(AUDIO_LENGTH * 4);
        byte[] bytes = new byte[AUDIO_LENGTH * 4];
        FileInputStream fileStream = new FileInputStream(file);
        byte[] hearWav = new byte[44];
        try {
            // The first 44 bytes are taken as the header and not parsed, so channel count, sample
            // width and sample rate are assumed.
            fileStream.read(hearWav);
            fileStream.read(bytes);   // 读音频
            buf.put(bytes);
            ((Buffer) buf).rewind();
            for(int i = 0 ; i < AUDIO_LENGTH ; i ++) {
                // ByteBuffer reads big-endian by default, but WAV samples are little-endian, so
                // the order is set before getShort is called.
                buf.order(ByteOrder.LITTLE_ENDIAN);
                // Dividing by 32768 maps -32768..32767 to -1.0..just under 1.0.
                dataL[i] = (float) (buf.getShort()) / 32768.0f;
                dataR[i] = (float) (buf.getShort()) / 32768.0f;
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fileStream != null) {
                fileStream.close();   // 关闭输入流
            }
        }
        float[] data = new float[AUDIO_LENGTH];
        for(int i = 0; i < AUDIO_LENGTH; i++) {
            // Each mono sample is the mean of the two channels, e.g. 0.5 and -0.25 give 0.125.
            data[i] = dataL[i] + dataR[i];
            data[i] /= 2;
        }
        int fs = 8000;    // 设定wave文档采样率
        this.fingerprint = new Fingerprint(data, fs);
        this.getTabs(file.getName());
    }
}
