/*
 * Hashes the temporary or the final download file with the algorithm chosen by downFile.base.chf,
 * streaming the file through a hash sink. Both public methods share digest, which returns null
 * when anything fails.
 */
package com.dev.downloader.io;

import com.dev.downloader.hash.HashSinkFactory;
import com.dev.downloader.hash.HashSinkInterface;
import com.dev.downloader.model.DownFile;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

import java.io.File;

public class DigestIo {

    private final DownFile downFile;
    public DigestIo(DownFile downFile) {
        this.downFile = downFile;
    }

    /**
     * 计算 <u>临时文件</u> 的哈希
     */
    public String digestDl() {
        String digest = digest(downFile.tmpfilepath);
        return digest;
    }

    /**
     * 计算 <u>正式文件</u> 的哈希
     */
    public String digestOg() {
        String digest = digest(downFile.filepath);
        return digest;
    }

    private String digest(String fullpath) {
        String digest = null;
        try {
            //读文件
            BufferedSource source = Okio.buffer(Okio.source(new File(fullpath)));
            //计算哈希
            HashSinkInterface hsi = HashSinkFactory.createImpl(downFile.base.chf);
            Sink sink = hsi.getSink();
            // Any exception, such as a missing file, is printed and leaves digest null.
            source.readAll(sink);
            //获取结果
            digest = hsi.getResult();
            sink.close();
            source.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digest;
    }

}
