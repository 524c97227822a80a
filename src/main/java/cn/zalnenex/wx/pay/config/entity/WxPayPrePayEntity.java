/*
 * Carries a native-pay prepay order: plain strings and flags, a nested amount, and SDK nativepay
 * model types for detail, settlement and scene, with chained setters that return the instance.
 */
package cn.zalnenex.wx.pay.config.entity;

import com.wechat.pay.java.service.payments.nativepay.model.Detail;
import com.wechat.pay.java.service.payments.nativepay.model.SceneInfo;
import com.wechat.pay.java.service.payments.nativepay.model.SettleInfo;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class WxPayPrePayEntity {

    private String description; // 商品描述

    private String outTradeNo; // 订单编号

    private String timeExpire; // 交易结束时间

    private String attach; // 附加数据,在查询API和支付通知中原样返回，该字段主要用于商户携带订单的自定义数据

    private String goodsTag; // 订单优惠标记,代金券、立减优惠等营销优惠功能的使用入口

    private Boolean supportFapiao; // 电子发票入口开放标识，传入true时，支付成功消息和支付详情页将出现开票入口

    private OrderAmount orderAmount; // 订单金额

    private Detail detail; // 优惠功能,代金券、立减优惠等营销优惠功能的使用入口

    private SettleInfo settleInfo; // 结算信息

    private SceneInfo sceneInfo; // 场景信息

    /**
     * Sets only description, order number and total; every other field, including the nested
     * currency, stays null until set.
     */
    public WxPayPrePayEntity(String description, String outTradeNo, Integer total) {
        this.description = description;
        this.outTradeNo = outTradeNo;
        this.orderAmount = new OrderAmount(total);
    }

    /**
     * The explicit constructor stops Lombok from adding a no-arg one, so an amount is built only
     * with a total.
     */
    @Data
    @Accessors(chain = true)
    public static class OrderAmount {

        private Integer total; // 订单总金额数

        private String currency; // 币种信息

        public OrderAmount(Integer total) {
            this.total = total;
        }
    }
}
