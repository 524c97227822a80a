/*
 * Binds settings under the sun-rays.wx.pay prefix into merchant credentials, key and certificate
 * file paths and the notify address, through Lombok-generated setters.
 */
package cn.zalnenex.wx.pay.config.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "sun-rays.wx.pay")
public class WxPayProperties {

    private String merchantId; // 商户号

    private String appid; // AppId

    private String merchantSerialNumber; // 商户证书序列号

    private String privateKeyPath; // 商户私钥

    private String apiV3Key; // APIv3密钥

    private String certFilePath; // 平台证书

    private String notifyUrl; // 通知地址
}
