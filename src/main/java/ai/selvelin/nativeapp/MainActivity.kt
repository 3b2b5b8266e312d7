/*
 * Builds the whole Compose UI from one state flow: MainActivity sets ChymNativeApp as content,
 * which wraps ChymApp in a light green theme. ChymApp collects the state from ChymViewModel and
 * picks a screen by the string state.screen. The values used here are "home", "login", "profile"
 * and "edit", and any other value falls back to the feed. Screens only read the state and send
 * user actions back as ViewModel calls such as navigate, login, refresh, saveProfile and logout,
 * so a change shows only after the ViewModel emits a new state. The busy flag disables buttons and
 * fields while it is set.
 */
package ai.selvelin.nativeapp

import ai.selvelin.nativeapp.data.Post
import ai.selvelin.nativeapp.data.Profile
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

/**
 * Hosts the Compose tree; enableEdgeToEdge lets content draw behind the system bars, and the
 * Scaffold padding plus imePadding in ChymApp keep content clear of the bars and the keyboard.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { ChymNativeApp() }
    }
}

/**
 * Brand colours used by the theme below and also set directly on components that don't read
 * MaterialTheme.
 */
private val ChymGreen = Color(0xFF126B5D)
private val ChymInk = Color(0xFF183E35)
private val ChymBackground = Color(0xFFF6F8F5)

/**
 * Applies ChymColors as a light Material 3 scheme; colours not set there, such as errorContainer
 * used by the error banner, keep the library's light defaults.
 */
@Composable
fun ChymNativeApp() {
	MaterialTheme(colorScheme = ChymColors) { ChymApp() }
}

private val ChymColors = lightColorScheme(
	primary = ChymGreen,
	onPrimary = Color.White,
	secondaryContainer = Color(0xFFE5EEE3),
	onSecondaryContainer = ChymInk,
	background = ChymBackground,
	onBackground = ChymInk,
	surface = Color.White,
	onSurface = ChymInk,
)

/**
 * The ViewModel comes from viewModel(), so it is scoped to the activity and outlives rotation;
 * collectAsStateWithLifecycle collects only while the lifecycle is at least started.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun ChymApp(model: ChymViewModel = viewModel()) {
	val state by model.state.collectAsStateWithLifecycle()
	// Back is taken over on every screen but home and mapped to a parent: edit goes to profile,
	// login and profile go to home. Example: edit, Back, profile, Back, home; on home the handler
	// is off and Back reaches the system default.
	BackHandler(enabled = state.screen != "home") {
		model.navigate(if (state.screen == "edit") "profile" else "home")
	}
	// The bottom bar shows only on home and profile, so login and edit are left through buttons or
	// Back.
	Scaffold(
		topBar = {
			TopAppBar(title = {}, navigationIcon = { ChymAppNavigationIcon(model, state) }, actions = { ChymAppActions(model, state) }, colors = TopAppBarDefaults.topAppBarColors(containerColor = ChymBackground))
		},
		bottomBar = {
			if (state.screen == "home" || state.screen == "profile") NavigationBar(containerColor = Color.White) { ChymAppBottomBar(model, state) }
		},
		containerColor = ChymBackground,
	) { padding ->
		Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
			// The progress bar and error banner sit above whichever screen is shown.
			if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth().testTag("busy"))
			state.error?.let {
				Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.errorContainer) { ErrorMessage(it, model, state) }
			}
			// On edit with a null profile nothing renders below the banner; an unknown screen
			// value shows the feed.
			when (state.screen) {
				"login" -> LoginScreen(state.busy, model::login)
				"profile" -> ProfileScreen(state, model)
				"edit" -> state.profile?.let { EditProfile(it, state.busy, model::saveProfile) }
				else -> HomeScreen(state, model)
			}
		}
	}
}

/**
 * Feed list: an opening item, a guest sign-in prompt, one item per post, an empty notice and a
 * load-more row, each added only when its condition holds.
 */
@Composable
private fun HomeScreen(state: ChymState, model: ChymViewModel) {
	LazyColumn(Modifier.fillMaxSize().testTag("feed"), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
		item {
			HomeScreenSurfaceItem(state, model)(this)
		}
		// Only a loaded guest profile shows the prompt; while profile is still null nothing is
		// added here.
		if (state.profile?.authenticated == false) item {
			HomeLoginPrompt(state, model)
		}
		item {
		}
		// One lazy item per post index; FeedItem reads the post from state.posts by that index, so
		// the count and the list come from the same state snapshot.
		items(state.posts.size, ItemKeyLambda(PostIdKey, state.posts), ItemContentTypeLambda(DefaultContentType, state.posts)) { index ->
			FeedItem(index, model, state)
		}
		// Example: ready true with 0 posts shows the notice; before ready an empty list shows
		// nothing.
		if (state.ready && state.posts.isEmpty()) item {
			Text("No posts yet.", color = ChymInk)
		}
		// The load-more row exists only while the last page reported more posts.
		if (state.hasMore) item {
			LoadMore(model, state)
		}
	}
}

/**
 * One feed card: author row, media in a 1.3:1 frame, then caption and save toggle. media is the
 * URL AsyncImage loads; onSave goes straight to the button, which busy disables.
 */
@Composable
internal fun PostCard(post: Post, media: String, busy: Boolean, onSave: () -> Unit) {
	Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
		Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
			Box(Modifier.size(38.dp).background(Color(0xFFE4EDE6), CircleShape), contentAlignment = Alignment.Center) {
				// The avatar is the first character of author uppercased; an empty author gives a
				// blank circle while the name line falls back to Chymer.
				Text(post.author.take(1).uppercase(), fontWeight = FontWeight.Bold)
			}
			Column(Modifier.weight(1f).padding(start = 10.dp)) {
				Text(post.author.ifBlank { "Chymer" }, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
				Text(post.location, color = Color(0xFF64766E), fontSize = 12.sp)
			}
			if (post.isTest) Text("TEST", color = Color(0xFF7C641B), fontSize = 10.sp, fontWeight = FontWeight.Bold)
		}
		// The grey backdrop shows while the image loads or if it fails; ContentScale.Crop fills
		// the frame and trims the overflow.
		Box(Modifier.fillMaxWidth().aspectRatio(1.3f).background(Color(0xFFE4EDE6)), contentAlignment = Alignment.TopStart) {
			AsyncImage(
				model = media,
				contentDescription = post.alt.ifBlank { "Chyment at ${post.location}" },
				modifier = Modifier.fillMaxSize(),
				contentScale = ContentScale.Crop,
			)
			// Video posts show a still image with a label; nothing here plays video.
			if (post.mediaType == "video") Text("Video preview", Modifier.align(Alignment.BottomStart).padding(12.dp).background(Color.White).padding(8.dp))
		}
		Row(Modifier.padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 14.dp), verticalAlignment = Alignment.Top) {
			Text(post.caption, modifier = Modifier.weight(1f).padding(top = 8.dp), fontSize = 14.sp, lineHeight = 21.sp)
			// Tagged save_ plus the post id so each card's button can be found in UI tests.
			IconButton(
				onClick = onSave,
				modifier = Modifier.testTag("save_${post.id}"),
				enabled = !busy,
			) { SaveIcon(post) }
		}
	}
}

/**
 * The email uses rememberSaveable and survives rotation; the password uses remember, so it is not
 * written into saved instance state and is lost when the activity is recreated.
 */
@Composable
private fun LoginScreen(busy: Boolean, onLogin: (String, String) -> Unit) {
	val emailState = rememberSaveable { mutableStateOf("") }
	val email by emailState
	val passwordState = remember { mutableStateOf("") }
	val password by passwordState
	LazyColumn(Modifier.fillMaxSize().testTag("login_form"), contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
		item {
			Text("Sign in to Chym", color = ChymInk, fontSize = 24.sp, fontWeight = FontWeight.Bold)
		}
		// The fields get the MutableState holders so their items can write to them; LoginSubmit
		// gets the read values, current at each recomposition.
		item {
			LoginEmailField(busy, emailState)
		}
		item {
			LoginPasswordField(busy, passwordState)
		}
		item {
			LoginSubmit(busy, onLogin, email, password)
		}
		item {
		}
	}
}

/**
 * Three cases: a null profile shows a loading line, a guest gets the same sign-in prompt as the
 * feed, and a signed-in user gets header, optional message, bio and city, edit and sign-out.
 */
@Composable
private fun ProfileScreen(state: ChymState, model: ChymViewModel) {
	val profile = state.profile
	LazyColumn(Modifier.fillMaxSize().testTag("profile"), contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
		if (profile == null) item {
			Text("Loading profile…", color = ChymInk)
		}
		else if (!profile.authenticated) item {
			ProfileLoginPrompt(state, model)
		}
		else {
			item {
				ProfileHeader(profile, model)
			}
			// The message item appears only while the ViewModel holds a message.
			state.message?.let { item {
				ProfileMessage(it)
			} }
			item {
				ProfileInfo(profile)
			}
			item {
				ProfileActions(state, model)
			}
			item {
				ProfileFooter(model, state)
			}
		}
	}
}

/**
 * Form fields are keyed by profile.id: edits survive rotation, and a profile with a different id
 * resets all four fields to its stored values, while a new profile with the same id keeps the
 * typed text.
 */
@Composable
private fun EditProfile(profile: Profile, busy: Boolean, onSave: (String, String, String, String) -> Unit) {
	var name by rememberSaveable(profile.id) { mutableStateOf(profile.name) }
	var username by rememberSaveable(profile.id) { mutableStateOf(profile.username) }
	var bio by rememberSaveable(profile.id) { mutableStateOf(profile.bio) }
	var city by rememberSaveable(profile.id) { mutableStateOf(profile.city) }
	LazyColumn(Modifier.fillMaxSize().testTag("profile_editor"), contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
		item {
			Text("Edit profile", color = ChymInk, fontSize = 24.sp, fontWeight = FontWeight.Bold)
		}
		item {
			EditName(busy, name) { name = it }
		}
		item {
			EditUsername(busy, username) { username = it }
		}
		item {
			EditBio(busy, bio) { bio = it }
		}
		item {
			EditCity(busy, city) { city = it }
		}
		item {
			// Save passes the text as typed; ChymApi.updateProfile trims it.
			EditSave(busy, onSave, name, username, bio, city)
		}
	}
}

/**
 * Guests see the same text and button on profile as on the feed.
 */
@Composable
private fun ProfileLoginPrompt(state: ChymState, model: ChymViewModel) {
	HomeLoginPrompt(state, model)
}

/**
 * Each item is selected when state.screen matches its route; tapping the current tab still calls
 * navigate with that screen.
 */
@Composable
private fun RowScope.ChymAppBottomBar(model: ChymViewModel, state: ChymState) {
	NavigationBarItem(state.screen == "home", { model.navigate("home") }, { Icon(Icons.Filled.Home, null) }, label = { Text("Home") })
	NavigationBarItem(state.screen == "profile", { model.navigate("profile") }, { Icon(Icons.Filled.Person, null) }, label = { Text("Profile") })
}

@Composable
private fun ChymAppActions(model: ChymViewModel, state: ChymState) {
	// Disabled while busy, so it can't be tapped while a request is running.
	IconButton(onClick = model::refresh, enabled = !state.busy) { Icon(Icons.Filled.Refresh, "Refresh") }
}

@Composable
private fun ChymAppNavigationIcon(model: ChymViewModel, state: ChymState) {
	// The icon goes back as the system Back does, through ChymApp's BackHandler.
	val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
	// Hidden on home, matching the BackHandler's enabled rule; with no dispatcher owner the safe
	// call skips onBackPressed and the tap does nothing.
	if (state.screen != "home") IconButton(onClick = { dispatcher?.onBackPressed() }) {
		Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
	}
}

@Composable
private fun ErrorMessage(error: String, model: ChymViewModel, state: ChymState) {
	// The error text takes the free width so the Dismiss button stays at the end of the row.
	Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
		Text(error, Modifier.weight(1f).padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 14.sp)
		// Navigating to the current screen clears the error and keeps the screen.
		TextButton(onClick = { model.navigate(state.screen) }) { Text("Dismiss", color = MaterialTheme.colorScheme.onErrorContainer) }
	}
}

@Composable
private fun EditName(busy: Boolean, name: String, onNameChange: (String) -> Unit) {
	EditField("Name", busy, name, onNameChange)
}

@Composable
private fun EditUsername(busy: Boolean, username: String, onUsernameChange: (String) -> Unit) {
	EditField("Username", busy, username, onUsernameChange)
}

@Composable
private fun EditBio(busy: Boolean, bio: String, onBioChange: (String) -> Unit) {
	EditField("Bio", busy, bio, onBioChange)
}

@Composable
private fun EditCity(busy: Boolean, city: String, onCityChange: (String) -> Unit) {
	EditField("City", busy, city, onCityChange)
}

@Composable
private fun EditField(label: String, busy: Boolean, value: String, onValueChange: (String) -> Unit) {
	// Shared by the four profile inputs: full width, labelled, disabled while busy.
	OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(label) })
}

@Composable
private fun EditSave(busy: Boolean, onSave: (String, String, String, String) -> Unit, name: String, username: String, bio: String, city: String) {
	Button(onClick = { onSave(name, username, bio, city) }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Save") }
}

@Composable
private fun LoginSubmit(busy: Boolean, onLogin: (String, String) -> Unit, email: String, password: String) {
	// Sends the typed values as they are, blank included; ChymApi.login trims only the email.
	Button(onClick = { onLogin(email, password) }, Modifier.fillMaxWidth(), enabled = !busy) { ButtonLabelItem(busy)(this) }
}

@Composable
private fun LazyItemScope.LoginPasswordField(busy: Boolean, password: MutableState<String>) {
	PasswordFieldItem(busy, password)(this)
}

@Composable
private fun LazyItemScope.LoginEmailField(busy: Boolean, email: MutableState<String>) {
	EmailFieldItem(busy, email)(this)
}

@Composable
private fun SaveIcon(post: Post) {
	// Filled green heart for saved posts, outline otherwise; the content description switches
	// between Saved and Save for screen readers.
	if (post.saved) Icon(Icons.Filled.Favorite, "Saved", tint = ChymGreen) else Icon(Icons.Filled.FavoriteBorder, "Save", tint = ChymInk)
}

@Composable
private fun LazyItemScope.LoadMore(model: ChymViewModel, state: ChymState) {
	OutlinedLoadMoreItem(model, state)(this)
}

@Composable
private fun LazyItemScope.FeedItem(index: Int, model: ChymViewModel, state: ChymState) {
	HomeItemContent(state.posts, model, state)(this, index)
}

@Composable
private fun HomeLoginPrompt(state: ChymState, model: ChymViewModel) {
	Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
		Text("Sign in to save posts and edit your profile.", color = ChymInk)
		// The button only switches to the login screen; signing in happens in LoginScreen.
		Button(onClick = { model.navigate("login") }, enabled = !state.busy) { Text("Sign in") }
	}
}

@Composable
private fun ProfileFooter(model: ChymViewModel, state: ChymState) {
	// Which screen follows sign-out is decided by the ViewModel's logout.
	OutlinedButton(onClick = model::logout, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Sign out") }
}

@Composable
private fun ProfileActions(state: ChymState, model: ChymViewModel) {
	Button(onClick = { model.navigate("edit") }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Edit profile") }
}

@Composable
private fun ProfileInfo(profile: Profile) {
	// Bio and city are shown as stored, with no placeholder when empty.
	Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
		Text(profile.bio, color = ChymInk)
		Text(profile.city, color = Color(0xFF64766E), fontSize = 14.sp)
	}
}

@Composable
private fun ProfileMessage(message: String) {
	Text(message, color = ChymGreen, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun ProfileHeader(profile: Profile, model: ChymViewModel) {
	Column {
		Text(profile.name, color = ChymInk, fontSize = 24.sp, fontWeight = FontWeight.Bold)
		// An empty username shows just the @.
		Text("@${profile.username}", color = Color(0xFF64766E))
	}
}
