package cn.zalnenex.wx.pay.config.entity;

import com.google.gson.annotations.SerializedName;
import lombok.Data;

/**
 * 微信支付回调通知
 */
@Data
public class WxPayCallback {

    private Resource resource; // 通知资源数据

    @Data
    public static class Resource {

        private String ciphertext; // 数据密文

        @SerializedName("associated_data")
        private String associatedData; // 附加数据

        private String nonce; // 随机串
    }
}
