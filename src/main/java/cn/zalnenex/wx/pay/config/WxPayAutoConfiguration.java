package cn.zalnenex.wx.pay.config;

import cn.zalnenex.wx.pay.config.properties.WxPayProperties;
import cn.zalnenex.wx.pay.config.service.WxPayService;

import com.wechat.pay.java.core.RSAConfig;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 由 sun-rays.wx.pay.* 配置创建 Native 支付服务
 */
@Configuration
@EnableConfigurationProperties(WxPayProperties.class)
public class WxPayAutoConfiguration {

    @Bean
    public NativePayService nativePayService(WxPayProperties wxPayProperties) {
        RSAConfig config = new RSAConfig.Builder()
                .merchantId(wxPayProperties.getMerchantId())
                .privateKeyFromPath(wxPayProperties.getPrivateKeyPath())
                .merchantSerialNumber(wxPayProperties.getMerchantSerialNumber())
                .wechatPayCertificatesFromPath(wxPayProperties.getCertFilePath())
                .build();
        return new NativePayService.Builder().config(config).build();
    }

    @Bean
    public WxPayService wxPayService() {
        return new WxPayService();
    }
}
