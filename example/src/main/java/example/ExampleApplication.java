package example;

import cn.zalnenex.wx.pay.config.entity.WxPayPrePayEntity;
import cn.zalnenex.wx.pay.config.service.WxPayService;

import com.wechat.pay.java.service.payments.model.Transaction;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.*;

/**
 * 使用 wx-pay-config 的 Native 支付示例
 */
@SpringBootApplication
@RestController
public class ExampleApplication {
    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    @Resource
    private WxPayService wxPayService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @PostMapping("/orders")
    public String create(@RequestParam String description, @RequestParam String outTradeNo,
                         @RequestParam Integer total) {
        return wxPayService.prepay(new WxPayPrePayEntity(description, outTradeNo, total)).getCodeUrl();
    }

    @GetMapping("/orders/{outTradeNo}")
    public Transaction query(@PathVariable String outTradeNo) {
        return wxPayService.queryOrderByOutTradeNo(outTradeNo);
    }

    @PostMapping("/orders/{outTradeNo}/close")
    public void close(@PathVariable String outTradeNo) {
        wxPayService.closeOrder(outTradeNo);
    }

    @PostMapping("/wxpay/notify")
    public ResponseEntity<String> notify(HttpServletRequest request) {
        return wxPayService.callback(request, transaction -> {
            log.info("订单 {} 已支付，微信支付订单号 {}", transaction.getOutTradeNo(), transaction.getTransactionId());
            return true;
        });
    }
}
