/*
 * Draws a full-screen, landscape pairing page in Compose from two values the caller passes in: an
 * optional pairing code and a countdown in seconds. The screen shows two columns laid over one
 * shared background. The right column shows either a waiting message or the code with its expiry.
 * The left column lists fixed registration steps. The screen keeps no state of its own, so the
 * caller must call it again with new values to change the code or the countdown.
 */
package com.caltavia.mobile.landscape.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltavia.mobile.landscape.R

/**
 * Both font families are top-level values, built once when the file is loaded rather than on each
 * recomposition, and this screen reuses them for all of its headings and body text.
 */
val franklinGothic = FontFamily(Font(R.font.franklin_gothic_heavy))
val arial         = FontFamily(Font(R.font.arial_regular))

/**
 * The children of the outer Box are drawn in the order written, so the logo, placed last, is drawn
 * above both columns wherever they overlap.
 */
@Composable
fun PairingScreen(
    code       : String? = null,
    remainSecs : Int     = 0
) {
    // ── Main background ───────────────────────────────────────────────────────
    Box(Modifier.fillMaxSize().background(Color(0xFF0047FF))) {

        // ══ RIGHT half: Pairing code ══════════════════════════════════════════
        Column(
            Modifier
                .align(Alignment.TopEnd)
                .padding(start = 0.dp, top = 48.dp, end = 64.dp, bottom = 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // A null code is the only thing that selects the waiting text. An empty string is
            // still non-null, so it would show the code block with an empty frame.
            if (code == null) {
                Text("Generating pairing code...", color = Color.White,
                    fontSize = 20.sp, fontFamily = arial)
            } else {

                Text("YOUR PAIRING CODE",
                    color      = Color.White,
                    fontSize   = 30.sp,
                    fontFamily = franklinGothic,
                    textAlign  = TextAlign.Center)

                Spacer(Modifier.height(24.dp))

                Box(
                    Modifier
                        .width(240.dp).height(80.dp)
                        .border(BorderStroke(3.dp, Color.White))
                        .background(Color.Transparent),
                    Alignment.Center
                ) {
                    // The frame has a fixed size of 240 by 80 dp, and the code is centred inside
                    // it by the Box's Alignment.Center argument.
                    Text(code,
                        color      = Color(0xFFFCFF00),
                        fontSize   = 40.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = franklinGothic,
                        textAlign  = TextAlign.Center)
                }

                Spacer(Modifier.height(16.dp))
                // The number is shown exactly as passed in, with no conversion to minutes. For
                // example, 90 renders as "Expires in: 90s", and the default of 0 renders as
                // "Expires in: 0s".
                Text("Expires in: ${remainSecs}s",
                    color      = Color.White,
                    fontSize   = 20.sp,
                    fontFamily = arial)
            }
        }

        // ══ LEFT half: Registration steps ════════════════════════════════════
        Column(
            Modifier
                .align(Alignment.CenterStart)
                .padding(start = 64.dp, top = 80.dp, end = 0.dp, bottom = 0.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text("REGISTRATION STEPS",
                color          = Color(0xFFFCFF00),
                fontSize       = 26.sp,
                fontFamily     = franklinGothic,
                textDecoration = TextDecoration.Underline)

            Spacer(Modifier.height(24.dp))

            // Each entry must keep the label and the instruction joined by " - " so that the loop
            // below can colour the two parts differently. In step 6, the "\n\n\t\t" inside the
            // string puts a blank line and an indented second sentence in the same Text.
            val steps = listOf(
                "STEP 1 - LOGIN TO YOUR ACCOUNT",
                "STEP 2 - GO TO SCREENS & “ADD (YOUR FIRST) SCREEN”",
                "STEP 3 - TYPE IN YOUR SCREEN NAME & “ADD SCREEN”",
                "STEP 4 - ON THE “SCREENS” LIST, CLICK THE “PAIR” BUTTON",
                "STEP 5 - TYPE IN THE 6-DIGIT REGISTRATION CODE ABOVE",
                "STEP 6 - CLICK ON PAIR DEVICE.\n\n\t\tTHE SCREEN SHOULD PAIR SUCCESSFULLY."
            )

            // With limit = 2, only the first " - " splits the string, and any later " - " stays in
            // the instruction. For example, "STEP 1 - LOGIN TO YOUR ACCOUNT" becomes ["STEP 1",
            // "LOGIN TO YOUR ACCOUNT"].
            steps.forEach { step ->
                val parts = step.split(" - ", limit = 2)
                Text(
                    text = buildAnnotatedString {
                        withStyle(SpanStyle(
                            color      = Color(0xFFFCFF00),
                            fontWeight = FontWeight.Normal,
                            fontFamily = franklinGothic
                        )) { append(parts[0]) }
                        // The separator is appended on every pass, whether or not the split found
                        // one, and the parts.size check guards the index read below.
                        withStyle(SpanStyle(color = Color.White, fontFamily = arial)) { append(" - ") }
                        if (parts.size > 1) {
                            withStyle(SpanStyle(color = Color.White, fontFamily = arial)) {
                                append(parts[1])
                            }
                        }
                    },
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp),
                    fontSize = 15.sp
                )
            }
        }

        // ══ Logo — bottom-right corner, no background ════════════════════════
        Box(Modifier.fillMaxSize(), Alignment.TopStart) {
            // The Image's own align(Alignment.BottomEnd) overrides the TopStart default of its
            // wrapping Box. ContentScale.Fit scales the drawable to fit within 300 by 150 dp
            // without cropping.
            Image(
                painter            = painterResource(R.drawable.vypa_logo),
                contentDescription = "VYPA logo",
                modifier           = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(start = 0.dp, top = 0.dp, end = 50.dp, bottom = 2.dp)
                    .width(300.dp).height(150.dp),
                contentScale       = ContentScale.Fit
            )
        }
    }
}
