/*
 * Supplies the body of an offers package card as a composable lambda with a ColumnScope receiver,
 * so a caller runs it inside a Column-based container such as a card. It pads its own inner
 * Column, places a bold heading, then lays out four benefit tiles as two rows of two. Each tile
 * repeats the same pattern: a rounded slate800 box holding an icon-and-title row above a smaller
 * gray description. The content is fixed text and icons, takes no parameters and holds no state.
 */
package com.prileno.retailer.ui.offers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate200
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate800

// Card content listing the benefits included in the offers package.
internal val OffersPublisherBenefitsContent: @Composable ColumnScope.() -> Unit = {
                            Column(
                                modifier = Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The 10dp bottom padding on the heading separates it from the
                                // first row of tiles.
                                Text(
                                    "Package Inclusions & Benefits",
                                    color = slate200,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(bottom = 10.dp)
                                )

                                // Each tile uses weight(1f), so the two tiles split the row's
                                // width evenly after the 10dp gap. For example, a 320dp parent
                                // leaves 292dp inside the 14dp padding, and (292 - 10) / 2 gives
                                // 141dp per tile. After the tile's own 10dp padding on each side,
                                // 121dp remains for text. Alignment.Top lines the tiles up at
                                // their tops, but the boxes do not stretch, so a description that
                                // wraps onto more lines makes its tile taller than its neighbour.
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                    // Top Carousel
                                    Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(slate800).padding(10.dp)) {
                                        // Modifier order on the enclosing Box matters. Clip comes
                                        // before background so the fill stays inside the rounded
                                        // corners. Padding comes after background so the slate800
                                        // fill also covers the 10dp inset.
                                        Column {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                // contentDescription is null in all four tiles, so
                                                // accessibility services treat the icon as
                                                // decorative and the title text next to it carries
                                                // the meaning.
                                                Icon(Icons.Default.Campaign, contentDescription = null, tint = amberWarning, modifier = Modifier.size(16.dp))
                                                // The 16dp icon plus this 6dp gap shifts the title
                                                // 22dp from the tile's inner edge.
                                                Spacer(Modifier.width(6.dp))
                                                Text("Top Carousel", color = slate100, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                                            }
                                            // This 3dp gap keeps the description close under its
                                            // title, tighter than the spacing between tiles.
                                            Spacer(Modifier.height(3.dp))
                                            // lineHeight of 14sp on 10sp text sets the line
                                            // spacing when the description wraps inside the
                                            // half-width tile.
                                            Text("Featured home banner on customer app", color = slate400, fontSize = 10.sp, lineHeight = 14.sp)
                                        }
                                    }

                                    // 3-Sec Repost
                                    Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(slate800).padding(10.dp)) {
                                        // This tile is built exactly like the first one, and no
                                        // shared helper builds them, so a styling change has to be
                                        // copied into each of the four tiles.
                                        Column {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Icon(Icons.Default.Bolt, contentDescription = null, tint = emeraldSuccess, modifier = Modifier.size(16.dp))
                                                Spacer(Modifier.width(6.dp))
                                                Text("3-Sec Repost", color = slate100, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                                            }
                                            Spacer(Modifier.height(3.dp))
                                            Text("1-Tap deal renewal without re-typing", color = slate400, fontSize = 10.sp, lineHeight = 14.sp)
                                        }
                                    }
                                }

                                // The 8dp gap between the rows is slightly smaller than the 10dp
                                // gap between tiles within a row.
                                Spacer(Modifier.height(8.dp))

                                // The second row uses the same weights and spacing as the first,
                                // so the bottom tiles line up under the top ones.
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                    // Custom Badges
                                    Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(slate800).padding(10.dp)) {
                                        Column {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                // indigoLight appears only on this icon;
                                                // emeraldSuccess tints both the 3-Sec Repost and
                                                // Zero Cut icons.
                                                Icon(Icons.Default.LocalOffer, contentDescription = null, tint = indigoLight, modifier = Modifier.size(16.dp))
                                                Spacer(Modifier.width(6.dp))
                                                Text("Custom Badges", color = slate100, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                                            }
                                            Spacer(Modifier.height(3.dp))
                                            Text("BOGO, % OFF & Festive deal tags", color = slate400, fontSize = 10.sp, lineHeight = 14.sp)
                                        }
                                    }

                                    // Zero Cut
                                    Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(slate800).padding(10.dp)) {
                                        // This last tile closes the second row and completes the
                                        // two-by-two grid.
                                        Column {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Icon(Icons.Default.Storefront, contentDescription = null, tint = emeraldSuccess, modifier = Modifier.size(16.dp))
                                                Spacer(Modifier.width(6.dp))
                                                Text("Zero Cut", color = slate100, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                                            }
                                            Spacer(Modifier.height(3.dp))
                                            Text("0% commission on orders & walk-ins", color = slate400, fontSize = 10.sp, lineHeight = 14.sp)
                                        }
                                    }
                                }
                            }
                        }
