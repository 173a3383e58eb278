/*
 * Collects a mailbox email and password, checks them locally and signs in through
 * MailAccess.signIn, handing a MailSession to onSignedIn on success. Control runs from submit(),
 * which only validates and sets busy, to the LaunchedEffect keyed on busy, which does the request
 * and clears busy again. The busy flag is the shared state: it disables the button, the Cancel
 * link and the password field's submit callback, shrinks the logo and swaps the button label.
 * Validation messages, a failed result and a thrown exception all go into the one error string
 * shown in the animated banner.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import android.util.Log
import android.util.Patterns
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailAccess
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSession
import app.ixverix.fudwgzw95qz4eut6nvt88.data.SupabaseClient
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.components.BoitLogo
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.components.PoweredBy
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.manrope
import kotlinx.coroutines.CancellationException

/**
 * Mailbox sign-in. With [onCancel] set it is used to add another account
 * and shows a Cancel action.
 */
@Composable
fun SignInScreen(
    client: SupabaseClient,
    onSignedIn: (MailSession) -> Unit,
    onCancel: (() -> Unit)? = null
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    // An empty string means no message. The banner's visibility depends only on whether this
    // string is empty.
    var error by remember { mutableStateOf("") }
    // busy marks a request in flight. Setting it to true is also the only thing that starts the
    // sign-in effect below.
    var busy by remember { mutableStateOf(false) }

    // submit makes no network call itself. It clears any old message first, so a stale error
    // disappears once the input passes, then either sets a new message or flips busy.
    fun submit() {
        error = ""
        when {
            // The email is checked first, so when both fields are bad only the email message
            // shows. The pattern check runs on the trimmed text.
            !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() ->
                error = "Enter a valid email address."
            // The password is only checked for being empty, so a password of spaces passes to the
            // request.
            password.isEmpty() -> error = "Enter your password."
            else -> busy = true
        }
    }

    // The effect restarts whenever busy changes. The reset to false at the end relaunches it, and
    // the early return makes that second run do nothing. If the screen leaves composition
    // mid-request, the coroutine is cancelled.
    LaunchedEffect(busy) {
        if (!busy) return@LaunchedEffect
        try {
            // Only result.ok decides the outcome. On failure, result.reason is shown as the
            // message exactly as returned.
            val result = MailAccess.signIn(client, email, password)
            if (!result.ok) error = result.reason
            else onSignedIn(
                MailSession(
                    result.email,
                    MailAccess.nameFromEmail(result.email),
                    result.role
                )
            )
        } catch (e: Exception) {
            // Cancellation, when the screen leaves mid-request, ends the effect. Any other exception
            // from the request, including those thrown inside onSignedIn, is logged and replaced by
            // one generic message.
            if (e is CancellationException) throw e
            Log.e("SignInScreen", "sign-in error", e)
            error = MailAccess.SIGN_IN_FAILED
        }
        // busy is cleared after success, failure and exceptions alike, which re-enables the
        // controls and triggers the no-op relaunch described above.
        busy = false
    }

    // While busy, the logo shrinks to 92% of its size. A damping ratio of 0.5 makes the spring
    // overshoot slightly on the way back to 1.
    val logoScale by animateFloatAsState(
        targetValue = if (busy) 0.92f else 1f,
        animationSpec = spring(dampingRatio = 0.5f), label = "logo"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
    ) {
        // This is a 480dp backdrop drawn behind the scrolling column. Theme.background is appended
        // as the last gradient stop, so the hero colors fade into the page color.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(480.dp)
                .background(Brush.verticalGradient(Theme.heroGradient + Theme.background))
        )

        // verticalScroll together with imePadding keeps the form reachable when the keyboard
        // covers the lower half of the screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .imePadding()
                .padding(horizontal = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A non-null onCancel marks add-account mode. The same check picks the card title and
            // subtitle below. The link's click is disabled while busy, so a running sign-in cannot
            // be abandoned from here.
            if (onCancel != null) {
                Text(
                    text = "Cancel",
                    color = Color.White,
                    style = manrope(15.sp, FontWeight.ExtraBold),
                    modifier = Modifier
                        .align(Alignment.Start)
                        .padding(top = 8.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = !busy, onClick = onCancel)
                        .padding(horizontal = 6.dp, vertical = 6.dp)
                )
                Spacer(Modifier.height(4.dp))
            } else {
                // With no Cancel row, this taller spacer takes its place above the logo.
                Spacer(Modifier.height(48.dp))
            }

            // scale comes before shadow in the modifier chain, so the shadow shrinks and grows
            // along with the logo.
            Box(
                modifier = Modifier
                    .scale(logoScale)
                    .shadow(
                        elevation = 24.dp,
                        shape = RoundedCornerShape(26.dp),
                        ambientColor = Color(0xFF0A4FD6),
                        spotColor = Color(0xFF0A4FD6)
                    )
            ) { BoitLogo(104.dp, 26.dp) }

            Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.Top) {
                Text("Velora ", color = Color.White, style = manrope(34.sp, FontWeight.ExtraBold))
                Text("Mail", color = Color(0xFFBFE9FF), style = manrope(34.sp, FontWeight.ExtraBold))
            }
            Text(
                "Your business email, beautifully simple.",
                color = Color.White.copy(alpha = 0.85f),
                style = manrope(14.5.sp, FontWeight.SemiBold)
            )

            Spacer(Modifier.height(36.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(18.dp, RoundedCornerShape(26.dp), ambientColor = Color(0x33000000), spotColor = Color(0x33000000))
                    .background(Theme.card, RoundedCornerShape(26.dp))
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The heading and subtitle switch between first sign-in and add-account wording,
                // keyed on onCancel.
                Column {
                    Text(
                        if (onCancel != null) "Add another account" else "Sign in",
                        color = Theme.foreground,
                        style = manrope(23.sp, FontWeight.ExtraBold)
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        if (onCancel != null) "Sign in to another Velora mailbox. You can switch between them any time."
                        else "Use your mailbox email and password.",
                        color = Theme.mutedFg,
                        style = manrope(13.5.sp)
                    )
                }

                // ImeAction.Next moves focus forward rather than submitting, so the email field
                // never calls submit.
                OutlinedTextField(
                    value = email, onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(14.dp),
                    colors = fieldColors(),
                    textStyle = manrope(15.sp, FontWeight.SemiBold).copy(color = Theme.foreground),
                    placeholder = signInEmailPlaceholder,
                    leadingIcon = signInEmailIcon,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next)
                )

                // The last callback calls submit only when not busy. This mirrors the disabled
                // button, so a second request cannot start while one is running.
                PasswordField(
                    password,
                    { password = it },
                    showPassword,
                    { showPassword = !showPassword },
                    { if (!busy) submit() }
                )

                // This link does not navigate anywhere. It reuses the error banner to show a fixed
                // help message, which the next submit clears.
                Text(
                    "Forgot password?",
                    color = Theme.primary,
                    style = manrope(13.sp, FontWeight.Bold),
                    modifier = Modifier
                        .align(Alignment.End)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { error = "To reset your password, contact Kestrel Networks support." }
                        .padding(4.dp)
                )

                // The banner animates in and out as error becomes non-empty or is cleared by
                // submit.
                AnimatedVisibility(visible = error.isNotEmpty()) {
                    Text(
                        error,
                        color = Theme.destructive,
                        style = manrope(13.sp, FontWeight.SemiBold),
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Theme.destructive.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                            .padding(12.dp)
                    )
                }

                // Disabled while busy. The disabled colors stay close to primary, so the button
                // keeps its look while it shows progress.
                Button(
                    onClick = { submit() },
                    enabled = !busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Theme.primary,
                        contentColor = Theme.onPrimary,
                        disabledContainerColor = Theme.primary.copy(alpha = 0.8f),
                        disabledContentColor = Theme.onPrimary
                    )
                ) {
                    // While busy, a small spinner and an in-progress label replace the plain label
                    // inside the same 54dp button.
                    if (busy) {
                        CircularProgressIndicator(
                            color = Theme.onPrimary,
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(10.dp))
                        Text("Signing in…", style = manrope(16.sp, FontWeight.ExtraBold))
                    } else {
                        Text("Sign in", style = manrope(16.sp, FontWeight.ExtraBold))
                    }
                }
            }

            // This footer is centered by the parent column and is not affected by busy or mode.
            Spacer(Modifier.height(28.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.VerifiedUser, null,
                    tint = Theme.mutedFg, modifier = Modifier.size(14.dp)
                )
                Spacer(Modifier.width(6.dp))
                PoweredBy()
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * The password field of the sign-in and unlock screens. The eye button flips [show]; Done on the
 * keyboard calls [onDone], which decides itself whether to submit.
 */
@Composable
fun PasswordField(
    value: String,
    onChange: (String) -> Unit,
    show: Boolean,
    onToggleShow: () -> Unit,
    onDone: () -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = fieldColors(),
        textStyle = manrope(15.sp, FontWeight.SemiBold).copy(color = Theme.foreground),
        placeholder = { Text("Password", style = manrope(15.sp), color = Theme.mutedFg) },
        leadingIcon = { Icon(Icons.Outlined.Lock, null, tint = Theme.mutedFg) },
        // Dots unless the user asked to see the password.
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = onToggleShow) {
                Icon(
                    if (show) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    if (show) "Hide password" else "Show password",
                    tint = Theme.mutedFg,
                )
            }
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}

/**
 * Outlined field colours from Theme: primary border and cursor when focused, the page background
 * inside, foreground text.
 */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = Theme.primary,
    unfocusedBorderColor = Theme.border,
    focusedContainerColor = Theme.background,
    unfocusedContainerColor = Theme.background,
    cursorColor = Theme.primary,
    focusedTextColor = Theme.foreground,
    unfocusedTextColor = Theme.foreground,
)
