package cn.zalnenex.wx.pay.config.properties;

import lombok.Data;
import lombok.Getter;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "sun-rays.wx.pay")
public class WxPayProperties {

    @Getter
    private String merchantId; // 商户号

    @Getter
    private String appid; // AppId

    @Getter
    private String merchantSerialNumber; // 商户证书序列号

    @Getter
    private String privateKeyPath; // 商户私钥

    @Getter
    private String apiV3Key; // APIv3密钥

    @Getter
    private String certFilePath; // 平台证书

    @Getter
    private String notifyUrl; // 通知地址
}
