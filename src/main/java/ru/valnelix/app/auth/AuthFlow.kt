/*
 * Runs sign-in in four steps (welcome, phone entry, code entry and a registration-request page),
 * driven by AuthViewModel's step, with AnimatedContent swapping the screen whenever that step
 * changes. The screens only report user actions through lambdas. AuthFlow launches the suspend
 * helpers submitPhone, submitCode and resendCode in one remembered coroutine scope; they call the
 * caller-supplied onPhoneEntered and onCodeEntered, then move the step or show a toast. The number
 * typed on the phone screen goes to vm.submitPhone, and the code and request screens read
 * vm.phone. Link text carries URLs as string annotations that a tap resolves by character offset
 * and opens with an ACTION_VIEW intent.
 */
package ru.valnelix.app.auth

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.with
import androidx.compose.animation.core.tween
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Root authentication flow:
 * - Welcome screen
 * - Phone input
 * - Telegram code input
 * - Registration request screen
 *
 * This composable only orchestrates screens and calls provided callbacks
 * for backend-specific actions (sending code, verifying code).
 */
@OptIn(ExperimentalAnimationApi::class)
@Composable
fun AuthFlow(
    onPhoneEntered: suspend (phone: String) -> Boolean,
    onCodeEntered: suspend (phone: String, code: String) -> AuthCodeSubmitResult
) {
    // remember keeps one AuthViewModel across recompositions of this flow, but a new one with
    // fresh state is built whenever AuthFlow leaves composition or the activity is recreated.
    val vm = remember { AuthViewModel() }
    // This scope belongs to AuthFlow, not to a single screen, so a backend call started on the
    // phone screen can still change the step after the animation has removed that screen; its
    // coroutines are cancelled only when AuthFlow itself leaves composition.
    val scope = rememberCoroutineScope()
    // Read once here and passed to the helpers, which need a Context to show toasts.
    val context = LocalContext.current

    // The three forward moves (WELCOME→PHONE, PHONE→CODE, CODE→REQUEST) slide the new screen in
    // from a full width to the right while the old one drifts a third of a width left. On a 1080
    // px screen the new one starts at x=1080 and the old one ends at x=-360. Every other pair,
    // such as CODE→PHONE or REQUEST→CODE, plays the mirror image. Slides and fades all run for 300
    // ms, so they finish together.
    AnimatedContent(
        targetState = vm.step.value,
        transitionSpec = {
            if (
                (initialState == AuthStep.WELCOME && targetState == AuthStep.PHONE) ||
                (initialState == AuthStep.PHONE && targetState == AuthStep.CODE) ||
                (initialState == AuthStep.CODE && targetState == AuthStep.REQUEST)
            ) {
                (slideInHorizontally(animationSpec = tween(300)) { it } + fadeIn(tween(300))) with
                    (slideOutHorizontally(animationSpec = tween(300)) { -it / 3 } + fadeOut(tween(300)))
            } else {
                (slideInHorizontally(animationSpec = tween(300)) { -it / 3 } + fadeIn(tween(300))) with
                    (slideOutHorizontally(animationSpec = tween(300)) { it } + fadeOut(tween(300)))
            }
        },
        label = "AuthFlowAnimation"
    ) { step ->
        when (step) {
            // Continue only moves the step to PHONE; nothing is sent from this screen.
            AuthStep.WELCOME -> WelcomeAuthScreen(
                onContinue = { vm.goToPhone() }
            )
            // Submission runs in the background and the phone screen never hears the outcome. A
            // step change or the toast from submitPhone is the only feedback.
            AuthStep.PHONE -> PhoneAuthScreen(
                onSubmit = { phone ->
                    scope.launch { submitPhone(onPhoneEntered, phone, vm, context) }
                }
            )
            // onBack returns to PHONE with no backend call. The typed code and countdown are
            // remembered inside CodeAuthScreen, so they are discarded when the step changes and
            // start again empty with 30 seconds when the code step comes back.
            AuthStep.CODE -> CodeAuthScreen(
                phone = vm.phone,
                onSubmit = { code ->
                    scope.launch { submitCode(onCodeEntered, vm, code, context) }
                },
                onResend = {
                    scope.launch { resendCode(onPhoneEntered, vm, context) }
                },
                onBack = { vm.goToPhone() }
            )
            // In this file this step is reached only through APPROVAL_REQUIRED in submitCode. Back
            // rebuilds the code screen with an empty field and a fresh timer.
            AuthStep.REQUEST -> RegistrationRequestScreen(
                phone = vm.phone,
                onBack = { vm.goToCode() }
            )
        }
    }
}

/**
 * Welcome page. The title and start button are centred vertically, and the legal and credit links
 * sit near the bottom.
 */
@Composable
private fun WelcomeAuthScreen(onContinue: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This spacer and the matching weight-1 spacer below share the free height equally,
            // which centres the inner column. The link text follows the second spacer, so it stays
            // at the bottom.
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "Valnelix Messenger App",
                    style = MaterialTheme.typography.headlineMedium.copy(
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 1.2.sp
                    )
                )
                Spacer(Modifier.height(16.dp))
                val haptic = LocalHapticFeedback.current
                Button(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onContinue()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Начать общение") }
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Мы не передаём ваш номер третьим лицам.\nОн используется только для входа в приложение.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "ОДНОРАЗОВЫЙ КОД ПРИДЕТ В TELEGRAM",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.weight(1f))

            val context = LocalContext.current
            // Shared by all three link spans so the links look alike.
            val linkColor = Color(0xFF2F80ED)

            // Each link phrase sits between pushStringAnnotation and pop, so the annotation covers
            // exactly the styled phrase and nothing else. Every push needs its pop, otherwise the
            // text that follows would inherit the URL. The tag names are not read anywhere here,
            // because the tap handler takes whichever annotation covers the offset.
            val legalText = buildAnnotatedString {
                append("Продолжая, вы соглашаетесь с ")

                pushStringAnnotation(
                    tag = "TERMS",
                    annotation = "https://messenger-app.example/terms"
                )
                withStyle(
                    SpanStyle(
                        color = linkColor,
                        fontWeight = FontWeight.Medium
                    )
                ) {
                    append("Пользовательским соглашением")
                }
                pop()

                append(" и ")

                pushStringAnnotation(
                    tag = "POLICY",
                    annotation = "https://messenger-app.example/policy"
                )
                withStyle(
                    SpanStyle(
                        color = linkColor,
                        fontWeight = FontWeight.Medium
                    )
                ) {
                    append("Политикой конфиденциальности")
                }
                pop()

                // The two newlines put the credit line in its own paragraph under the agreement
                // sentence.
                append("\n\n")
                append("Разработано ")

                pushStringAnnotation(
                    tag = "MILLROCK",
                    annotation = "https://brightfield.example"
                )
                withStyle(
                    SpanStyle(
                        color = linkColor,
                        fontWeight = FontWeight.Medium
                    )
                ) {
                    append("Brightfield")
                }
                pop()
            }

            // offset is the index of the tapped character. getStringAnnotations(offset, offset)
            // returns only annotations whose range contains it, so a tap on plain text gives an
            // empty list and firstOrNull turns it into a no-op. A tap on the third letter of the
            // first link phrase falls inside the TERMS range and opens that annotation's URL.
            ClickableText(
                text = legalText,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                ),
                onClick = { offset ->
                    legalText
                        .getStringAnnotations(start = offset, end = offset)
                        .firstOrNull()
                        ?.let { annotation ->
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(annotation.item)
                            )
                            context.startActivity(intent)
                        }
                }
            )
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Phone page for +7 numbers. The state holds only the ten digits after the country code, +7 is
 * drawn as the leading icon and added back on submit, and the display passes through
 * RuPhoneVisualTransformation.
 */
@Composable
private fun PhoneAuthScreen(onSubmit: (String) -> Unit) {
    // Attached to the field through Modifier.focusRequester. The LaunchedEffect below runs after
    // the first composition is applied, so the requester is already attached when requestFocus is
    // called.
    val focusRequester = remember { FocusRequester() }
    val haptic = LocalHapticFeedback.current

    var digits by remember { mutableStateOf("") } // 10 цифр без кода
    // Next is enabled at exactly ten digits; onValueChange caps the state at ten, so it is never
    // longer.
    val isOk = digits.length == 10

    // Keyed on Unit, so focus is requested once, when the screen enters composition, putting the
    // cursor in the field without a tap.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Вход", style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(12.dp))

                // Non-digits are stripped, and the edit is kept only if the result is empty or
                // starts with 9; otherwise the whole edit is dropped and the old value stays.
                // Pasting "+7 (912) 345-67-89" strips to 79123456789, which starts with 7 and is
                // rejected. Typing 9123456789 is kept, and an eleventh digit is cut off by
                // take(10).
                OutlinedTextField(
                    value = digits,
                    onValueChange = { raw ->
                        val d = raw.filter { it.isDigit() }
                        if (d.isEmpty() || d.first() == '9') {
                            digits = d.take(10)
                        }
                    },
                    leadingIcon = { Text("+7") },
                    visualTransformation = RuPhoneVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
                )

                Spacer(Modifier.height(16.dp))

                // Sends the full form: the digits 9123456789 become +79123456789, and submitPhone
                // passes this string on to the view model and the backend.
                Button(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onSubmit("+7$digits")
                    },
                    enabled = isOk,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Далее") }
            }
            // Weight 2 here against weight 1 above leaves twice as much room under the form,
            // placing it at about a third of the free height rather than at the centre.
            Spacer(Modifier.weight(2f))
        }
    }
}

/**
 * Code page. The user types a six-digit code, a per-second countdown gates resending, and the
 * submitted flag keeps one code from being sent twice.
 */
@Composable
private fun CodeAuthScreen(
    phone: String,
    onSubmit: (String) -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit
) {
    val focusRequester = remember { FocusRequester() }
    val haptic = LocalHapticFeedback.current

    // Set when Next fires; while it is true, further taps do nothing. Only editing the code or
    // resending clears it, so after a rejected attempt the field must change before Next works
    // again.
    var submitted by remember { mutableStateOf(false) }
    var isError by remember { mutableStateOf(false) }
    var secondsLeft by remember { mutableStateOf(30) } // таймер повторной отправки
    var code by remember { mutableStateOf("") }

    // Exactly six digits; the input filter caps the field at six.
    val isOk = code.length == 6

    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // The countdown works by re-keying. Each change to secondsLeft cancels and restarts this
    // effect, which waits a second and decrements, so 30 reaches 0 after about 30 seconds and then
    // stops because the guard fails. Setting it back to 30 from the resend button restarts the
    // chain. Leaving composition cancels the pending delay.
    LaunchedEffect(secondsLeft) {
        if (secondsLeft > 0) {
            delay(1000)
            secondsLeft -= 1
        }
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(48.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Подтверждение", style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Код отправлен в ТЕЛЕГРАМ на $phone",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )

                Spacer(Modifier.height(16.dp))
                // The input is filtered to digits and capped at six before comparing. If the
                // result equals the current code, for example after a typed letter or a seventh
                // digit, nothing is assigned, so submitted and isError keep their values.
                OutlinedTextField(
                    value = code,
                    onValueChange = { v ->
                        val d = v.filter { it.isDigit() }.take(6)
                        if (d != code) {
                            code = d
                            isError = false
                            submitted = false // <— позволяем отправить новый код
                        }
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    singleLine = true,
                    isError = isError,
                    label = { Text("Код") },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
                )

                if (isError) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Неверный код",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Spacer(Modifier.height(12.dp))

                // While counting down only the remaining seconds are shown; at 0 the resend button
                // takes the label's place.
                if (secondsLeft > 0) {
                    Text(
                        text = "Отправить код повторно через $secondsLeft сек",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // Resetting secondsLeft to 30 re-keys the countdown effect. Clearing the code
                    // also makes isOk false, so Next stays disabled until six new digits are
                    // typed; only then does onResend ask for a new code.
                    TextButton(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            secondsLeft = 30
                            // сбросим поле кода
                            code = ""
                            isError = false
                            submitted = false
                            onResend()
                        }
                    ) { Text("Отправить ещё раз") }
                }

                Spacer(Modifier.height(16.dp))

                Row(modifier = Modifier.fillMaxWidth()) {
                    // Nothing typed here survives going back, because this screen's remembered
                    // state is disposed when the step changes.
                    OutlinedButton(
                        onClick = onBack,
                        modifier = Modifier.weight(1f)
                    ) { Text("Назад") }

                    Spacer(Modifier.width(12.dp))

                    // Enabled only for six digits with no error shown. The submitted guard also
                    // stops a second tap from launching another submitCode while the first is
                    // still running.
                    Button(
                        onClick = {
                            if (!submitted) {
                                submitted = true
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                onSubmit(code)
                            }
                        },
                        enabled = isOk && !isError,
                        modifier = Modifier.weight(1f)
                    ) { Text("Далее") }
                }

                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Код используется только для подтверждения входа.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Shown when the number still needs approval. It lists what to send, repeats the number in a card,
 * and offers Telegram, email and link actions; the column scrolls so the long content fits small
 * screens.
 */
@Composable
private fun RegistrationRequestScreen(
    phone: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    val linkColor = Color(0xFF2F80ED)

    // Uses the same annotation scheme as the welcome screen, with the two links in the opposite
    // order; taps go through openUrl instead of an inline intent.
    val legalText = buildAnnotatedString {
        append("Отправляя заявку, вы соглашаетесь с ")

        pushStringAnnotation(
            tag = "POLICY",
            annotation = "https://messenger-app.example/policy"
        )
        withStyle(
            SpanStyle(
                color = linkColor,
                fontWeight = FontWeight.Medium
            )
        ) {
            append("политикой конфиденциальности")
        }
        pop()

        append(" и ")

        pushStringAnnotation(
            tag = "TERMS",
            annotation = "https://messenger-app.example/terms"
        )
        withStyle(
            SpanStyle(
                color = linkColor,
                fontWeight = FontWeight.Medium
            )
        ) {
            append("пользовательским соглашением")
        }
        pop()

        append(", опубликованными на messenger-app.example.")
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        // verticalScroll comes before padding, so the padding is inside the scrolled content and
        // scrolls with it rather than framing a fixed viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(
                    start = 24.dp,
                    top = 42.dp,
                    end = 24.dp,
                    bottom = 24.dp
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Запрос на регистрацию в Valnelix Messenger",
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(16.dp))

            Text(
                text = "Ваш номер пока не одобрен для входа в Valnelix.",
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(12.dp))

            Text(
                text = "Чтобы получить доступ, отправьте нам заявку в свободной форме и укажите:",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(12.dp))

            Text(
                text = "• номер телефона\n• имя\n• email\n• откуда вы узнали о Valnelix",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(16.dp))

            // Shows the phone string passed in from AuthFlow (vm.phone), as built on the phone
            // screen.
            OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                registrationCardContent(phone)
            }

            Spacer(Modifier.height(20.dp))

            Button(
                onClick = {
                    openTelegram(context)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Открыть Telegram")
            }

            Spacer(Modifier.height(12.dp))

            // openEmail puts the number into the message body and leaves the name, email and
            // source lines blank for the user to fill in.
            OutlinedButton(
                onClick = {
                    openEmail(phone, context)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Написать на email")
            }

            Spacer(Modifier.height(20.dp))

            Text(
                text = "Telegram: @brightfield_team\nEmail: info@brightfield.example",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(20.dp))

            // Taps resolve the same way as on the welcome screen: offset, then the covering
            // annotation, then its URL; taps outside a link are ignored.
            ClickableText(
                text = legalText,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                ),
                onClick = { offset ->
                    legalText
                        .getStringAnnotations(start = offset, end = offset)
                        .firstOrNull()
                        ?.let { annotation ->
                            openUrl(
                                context = context,
                                url = annotation.item
                            )
                        }
                }
            )

            Spacer(Modifier.height(24.dp))

            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Назад")
            }

            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Used by the Telegram button and the legal links. Uri.parse does not validate its input, so the
 * string reaches the intent exactly as given.
 */
private fun openUrl(
    context: Context,
    url: String
) {
    context.startActivity(
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        )
    )
}

/**
 * Opens a fixed Telegram web link through openUrl; the system may hand it to an installed Telegram
 * app or to a browser.
 */
private fun openTelegram(context: Context) {
    openUrl(
        context = context,
        url = "https://t.me/brightfield_team"
    )
}

/**
 * Builds the mailto URI by hand. The subject and body each go through Uri.encode, so spaces,
 * Cyrillic letters and line breaks become percent escapes (a space is %20, a newline %0A), and the
 * literal ? and & still split the query correctly. ACTION_SENDTO with a mailto URI matches only
 * apps that send email.
 */
private fun openEmail(
    phone: String,
    context: Context
) {
    // a phone with no mail app has no one to take the intent: the user is told instead
    try {
        context.startActivity(
            Intent(
                Intent.ACTION_SENDTO,
                Uri.parse(
                    "mailto:info@brightfield.example" +
                        "?subject=${Uri.encode("Заявка на регистрацию в Valnelix")}" +
                        "&body=${
                            Uri.encode(
                                "Здравствуйте!\n\nХочу получить доступ к Valnelix.\n\nНомер телефона: $phone" +
                                    "\nИмя: \nEmail: \nОткуда я узнал о Valnelix: \n"
                            )
                        }"
                )
            )
        )
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "Нет приложения для отправки почты", Toast.LENGTH_SHORT).show()
    }
}

/** Stores the number, then asks for a code: on success the code step follows, else the user is told. */
private suspend fun submitPhone(
    onPhoneEntered: suspend (phone: String) -> Boolean,
    phone: String,
    vm: AuthViewModel,
    context: Context
) {
    // The number goes to the view model first, before the suspended backend call. If
    // onPhoneEntered returns false the step stays at PHONE and only a toast reports it.
    vm.submitPhone(phone)
    if (onPhoneEntered(phone)) {
        vm.goToCode()
    } else {
        Toast.makeText(context, "Не удалось отправить код", Toast.LENGTH_SHORT).show()
    }
}

/** Asks for a new code for the stored number. */
private suspend fun resendCode(
    onPhoneEntered: suspend (phone: String) -> Boolean,
    vm: AuthViewModel,
    context: Context
) {
    // Sends again for vm.phone with the same callback as the first send; the step never changes
    // here and both outcomes are reported by toast. The screen has already reset its timer and
    // field before this runs, so a failed resend still means another 30-second wait.
    val sent = onPhoneEntered(vm.phone)
    Toast.makeText(context, if (sent) "Код отправлен повторно" else "Не удалось отправить код", Toast.LENGTH_SHORT).show()
}

/** On SUCCESS the main screen takes over from this flow; the other results are shown here. */
private suspend fun submitCode(
    onCodeEntered: suspend (phone: String, code: String) -> AuthCodeSubmitResult,
    vm: AuthViewModel,
    code: String,
    context: Context
) {
    // SUCCESS changes nothing in this flow. INVALID_CODE and ERROR only show a toast and keep the
    // step; the screen's submitted flag stays true, so Next ignores taps until the code is edited
    // or resent. APPROVAL_REQUIRED moves to the request page.
    when (onCodeEntered(vm.phone, code)) {
        AuthCodeSubmitResult.SUCCESS -> Unit
        AuthCodeSubmitResult.INVALID_CODE ->
            Toast.makeText(context, "Неверный код", Toast.LENGTH_SHORT).show()
        AuthCodeSubmitResult.APPROVAL_REQUIRED -> vm.goToRequest()
        AuthCodeSubmitResult.ERROR ->
            Toast.makeText(context, "Ошибка входа. Попробуйте позже", Toast.LENGTH_SHORT).show()
    }
}

/** The registration card: the number that the request is about. */
@Composable
private fun registrationCardContent(phone: String) {
    // The number is shown exactly as passed, such as +79123456789, with no formatting.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text("Номер телефона", style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(4.dp))
        Text(phone, style = MaterialTheme.typography.titleMedium)
    }
}
