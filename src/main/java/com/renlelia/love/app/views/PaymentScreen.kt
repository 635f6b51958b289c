/*
 * Builds a membership purchase screen with Compose. When it first enters composition it loads the
 * product list, then shows a gradient header, a fixed list of privileges, one selectable card per
 * product, a payment-method row and a pay button. Three state holders inside PaymentScreen link
 * the parts: selectedIndex, goodsList and isLoading. Both network callbacks and the pay button
 * read or write them. Paying only works once the product list has arrived. The order string taken
 * from the reply's data field is then passed to onPay.
 */
package com.renlelia.love.app.views

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.renlelia.love.app.R
import com.renlelia.love.app.models.Product
import com.renlelia.love.app.services.getAlipayOrderInfo
import com.renlelia.love.app.services.getProductList
import com.tbuonomo.viewpagerdotsindicator.dpToPx

// 字体大小
val fontSize = 16.sp
// 粉色
val pinkColor = Color(0xFFE64473)
// 灰色
val grayColor = Color(0xFF3D3D3D)

/**
 * The two callbacks let the caller handle navigation and the actual payment step. This screen only
 * fetches the products and the order info and shows progress, and both callbacks default to
 * no-ops.
 */
@Composable
fun PaymentScreen(onBackClick: () -> Unit = {},onPay: (String) -> Unit = {}) {
    // Holds an index into goodsList, not a product id. Its default of 0 highlights the first card
    // as soon as the list arrives. It is never reset when the list changes, which is why the pay
    // handler checks it against goodsList.indices.
    val selectedIndex = remember { mutableIntStateOf(0) }
    // Stays empty until getProductList succeeds. While it is empty the product area shows only a
    // spacer, and the pay button does nothing.
    var goodsList by remember { mutableStateOf<List<Product>>(emptyList()) }
    // Both the product-list request and the order request share this flag. Each must clear it in
    // both its success and error callbacks, or the overlay stays up.
    var isLoading by remember { mutableStateOf(false) }

    // Keyed on Unit, so the list is requested once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // Set before the request so the overlay shows during the call; the onSuccess and onError
        // callbacks below both reset it.
        isLoading = true
        getProductList(onSuccess = {
            goodsList = it
            isLoading = false
        }, onError = {
            isLoading = false
        })
    }
    // Stacks the loading overlay and the page content in one parent so the overlay can be drawn
    // over everything.
    Box(
        modifier = Modifier
            .fillMaxSize()
            ,
        contentAlignment = Alignment.TopStart
    ) {
        // 添加加载遮罩
        if (isLoading) {
            // This overlay is declared before its sibling content Box, so by order alone it would
            // be drawn underneath. zIndex 10 lifts it above that sibling. The back button's zIndex
            // 9 only orders it inside the inner Box.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x80000000))
                    .zIndex(10f),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }
        // Holds the back button on top of the scrolling column, so the button stays at the
        // top-left while the content scrolls under it.
        Box(
            modifier = Modifier
                .fillMaxSize()
            ,
            contentAlignment = Alignment.TopStart
        ) {
            // 添加返回按钮
            IconButton(
                onClick = onBackClick,
                modifier = Modifier
                    .padding(16.dp)
                    .statusBarsPadding()
                    .size(32.dp)
                    .align(Alignment.TopStart)
                    .zIndex(9f)
            ) {
                Text("返回", fontSize = 12.sp)
            }
            // 内容
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White)
                ) {
                    // 广告
                    val adHeight = 220.dp
                    // Header area of fixed height adHeight. The vertical gradient ends at endY,
                    // which is 0.8 times adHeight.dpToPx(). Below that point the brush holds its
                    // last color, so the rest of the box is plain white.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        Color(0xFFE764A8),
                                        Color.White
                                    ),
                                    startY = 0f,
                                    endY = adHeight.dpToPx() * 0.8f
                                )
                            )
                            .height(adHeight)
                    ) {

                        // statusBarsPadding pushes all three image layers below the status bar.
                        // Layers declared later are drawn over earlier ones.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .statusBarsPadding()
                        ) {
                            // 背景
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .size(140.dp)
                                    .padding(top = 0.dp, end = 0.dp)
                            ) {
                                // Backdrop art in a 140dp square pinned to the top-right corner,
                                // under the gift image.
                                Image(
                                    painter = painterResource(R.drawable.guide_bg),
                                    contentDescription = "Gift",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Fit
                                )
                            }
                            // 礼品头像
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .size(200.dp)
                                    .padding(top = 40.dp, end = 0.dp)
                            ) {
                                // Padding is applied after size, so the 200dp box leaves a
                                // 200dp-wide by 160dp-tall area for the image. ContentScale.Fit
                                // keeps it whole inside that area.
                                Image(
                                    painter = painterResource(R.drawable.pink_gift),
                                    contentDescription = "Gift",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Fit,
                                )
                            }
                            // 头像
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(adHeight - 80.dp)
                                    .padding(top = 20.dp)
                            ) {
                                // The box height is adHeight minus 80dp, which is 140dp. Its 20dp
                                // top padding leaves 120dp, and the avatar is centred in that
                                // space.
                                Image(
                                    painter = painterResource(R.drawable.pay_head1),
                                    contentDescription = "Header",
                                    modifier = Modifier.align(Alignment.Center),
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                        // 标题
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .align(Alignment.BottomStart)
                                .padding(start = 20.dp, end = 20.dp, bottom = 0.dp)
                        ) {
                            // Anchored to the bottom of the header box, so these two lines sit
                            // over the white end of the gradient.
                            Text(
                                text = "成为Seek Deep Love会员\n解锁全部键盘功能",
                                modifier = Modifier
                                    .fillMaxWidth(),
                                color = grayColor,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Start
                            )
                        }

                    }
                    // 特权回显
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                            .background(
                                color = Color(0xFFFFF0F8),
                                shape = RoundedCornerShape(16.dp)
                            )
                    ) {
                        // The 32dp start padding indents the bullet rows inside the pink rounded
                        // card.
                        Column(
                            modifier = Modifier
                                .padding(start = 32.dp, top = 16.dp, end = 16.dp, bottom = 16.dp)
                        ) {
                            // The privilege rows are fixed strings. They do not come from the
                            // loaded products.
                            PrivilegeItem("键盘不限次数使用")
                            PrivilegeItem("解锁所有标签")
                            PrivilegeItem("前后对话记忆功能")
                            PrivilegeItem("定制专属AI键盘")

                        }
                    }
                    // 商品列表
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                        ,
                    ) {
                        // An empty list only leaves a 16dp gap. This happens while loading and
                        // after a failed load, since onError does not fill the list.
                        if(goodsList.isEmpty()){
                            Spacer(Modifier.height(16.dp))
                        }else{
                            // Each card gets the clickable modifier on its outermost Box, so the
                            // 16dp gap above the card is tappable too. selected is worked out per
                            // card, and reading selectedIndex.value here recomposes the list when
                            // the selection changes.
                            goodsList.forEachIndexed { index, product ->
                                GoodsItem(modifier = Modifier.clickable {
                                    // Only the index is stored. The product id is looked up from
                                    // goodsList when the pay button is pressed.
                                    selectedIndex.value = index
                                }, selected = selectedIndex.value == index, product = product)
                            }
                        }

                    }
                    // 支付方式
                    PayOptionCom()
                    // 占位
                    Spacer(Modifier.weight(1f))
                    // 结算
                    PayButton {
                        // 商品列表未加载成功时不发起支付
                        if (selectedIndex.value !in goodsList.indices) return@PayButton
                        // Shows the overlay while the order request runs; both callbacks below
                        // clear it.
                        isLoading = true
                        // The selected product's id goes to the order request. On success the data
                        // string is read from the reply and passed to onPay. The !! means a null
                        // value throws here instead of reaching onPay, after isLoading has already
                        // been set back to false.
                        getAlipayOrderInfo(goodsList[selectedIndex.value].id,onSuccess = { orderInfo ->
                            val data = orderInfo.getString("data")
                            Log.d("PaymentScreen", "支付宝订单信息: $data")
                            isLoading = false
                            onPay.invoke(data!!)
                        },  onError = {isLoading = false})
                    }

                }
            }

        }
    }

}


/**
 * The outer Box draws a darker pink rounded shape. The inner Button is inset by 32dp each side, so
 * that shape shows as a frame around the lighter button. navigationBarsPadding keeps the whole
 * control above the navigation bar.
 */
@Composable
private fun PayButton(onClick: () -> Unit = {}) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(16.dp)
            .background(Color(0xFFDD80A7), shape = RoundedCornerShape(32.dp)),
    ) {
        // The 2dp vertical padding lets a thin band of the outer background show above and below
        // the button.
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 2.dp),
            shape = RoundedCornerShape(25.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFE9A7C4)
            )
        ) {
            Text("立即支付", color = Color.White, fontSize = fontSize)
        }
    }
}


/**
 * Draws one product card. The caller's modifier is applied to the outermost Box, so the click
 * handler from PaymentScreen covers the whole card. selected only switches the border: 2dp in
 * pinkColor when chosen, 1dp in grayColor otherwise.
 */
@Composable
private fun GoodsItem(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    product: Product
) {
    // fillMaxWidth is chained after the caller's modifier, so the card is full width whatever the
    // caller passes.
    Box(modifier = modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .padding(top = 16.dp)

        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        width = if (selected) 2.dp else 1.dp,
                        color = if (selected) pinkColor else grayColor,
                        shape = RoundedCornerShape(16.dp)),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 16.dp, end = 16.dp)
                ) {
                    // icon
                    Box(modifier = Modifier.size(24.dp)) {
                        // Only checks whether product.icon is non-empty; the drawable shown is
                        // always crown_icon. With an empty icon the 24dp box stays blank, which
                        // keeps the name lined up with the other cards.
                        if (product.icon.isNotEmpty()) {
                            Image(
                                painter = painterResource(id = R.drawable.crown_icon),
                                contentDescription = "VIP",
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                    // 标题
                    Text(
                        text = product.name,
                        color = grayColor,
                        fontSize = fontSize,
                        fontWeight = FontWeight.Bold,
                    )
                    // Takes the leftover width, pushing the optional tip text to the right edge.
                    Spacer(Modifier.weight(1f))
                    // 赠送文字
                    if (product.tip.isNotEmpty()) {
                        Text(
                            text = product.tip,
                            color = pinkColor,
                            fontSize = fontSize,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 12.dp,end = 16.dp, bottom = 16.dp)
                ) {
                    // 占位
                    Box(modifier = Modifier.size(24.dp))
                    // price2 starts after a 24dp placeholder that matches the icon box above. That
                    // lines it up under the product name.
                    Text(
                        text = product.price2,
                        color = pinkColor,
                        fontSize = fontSize,
                        fontWeight = FontWeight.Bold,
                    )
                    // Pushes price1 to the right end of the row, opposite price2.
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = product.price1,
                        color = grayColor,
                        fontSize = fontSize,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // 签收价标签
                if (product.saleTip.isNotEmpty()) {
                    // The sale tag is only drawn when saleTip is non-empty, so cards without it
                    // are shorter.
                    Box(
                        modifier = Modifier
                            .padding(start = 20.dp)
                    ) {
                        // The first positional argument is the horizontal padding, giving 16dp
                        // sideways and 8dp vertically. The background comes after the padding, so
                        // the pink fill only covers the area inside it.
                        Box(
                            modifier = Modifier
                                .padding(16.dp, vertical = 8.dp)
                                .background(
                                    color = pinkColor,
                                    shape = RoundedCornerShape(6.dp)
                                )
                        ) {
                            Text(
                                text = product.saleTip,
                                modifier = Modifier
                                    .padding(
                                        vertical = 0.dp,
                                        horizontal = 8.dp
                                    ),
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }


            }

        }
    }

}

/**
 * isWechat only chooses the icon. The default of false, which is how PaymentScreen calls it, shows
 * the Alipay icon. The row has no click handler, so it shows the payment method but cannot change
 * it.
 */
@Composable
private fun PayOptionCom(isWechat:Boolean=false) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(
                color = Color(0xFFF5F2F2),
                shape = RoundedCornerShape(16.dp)
            )

    ) {
        // The image, the label, a spacer and a trailing icon share one row, all centred
        // vertically.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(
                    if(isWechat) R.drawable.wechat_pay_icon
                    else R.drawable.alipay_icon
                ),
                contentDescription = "Pay Icon",
                modifier = Modifier.size(24.dp)
            )
            Text(
                text = "微信支付",
                modifier = Modifier.padding(start = 8.dp),
                fontSize = 14.sp
            )
            // Fills the space between the label and the trailing icon, pinning the icon to the
            // right edge.
            Spacer(Modifier.weight(1f))
            Image(
                painter = painterResource(R.drawable.recharge_icon),
                contentDescription = "Recharge",
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

/**
 * One privilege line with a bullet. A corner radius of 8dp on a 16dp box makes the bullet a full
 * circle.
 */
@Composable
private fun PrivilegeItem(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp, horizontal = 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 圆点
        Box(
            modifier = Modifier
                .size(16.dp)
                .background(
                    color = Color(0xFFEC76A7),
                    shape = RoundedCornerShape(8.dp)
                )
        )
        
        // 文本
        Text(
            text = text,
            modifier = Modifier.padding(start = 8.dp),
            color = Color.Gray,
            fontSize = 14.sp
        )
    }
}

/**
 * Renders PaymentScreen with its default no-op onBackClick and onPay callbacks.
 */
@Preview
@Composable
private fun PaymentScreenPreview() {
    PaymentScreen()
}
