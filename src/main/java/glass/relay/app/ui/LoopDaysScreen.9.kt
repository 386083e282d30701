package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A filled, rounded text entry box that shows a dash while its value is empty.
@Composable
private fun Field(value: String, onValueChange: (String) -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(10.dp))
            .padding(12.dp)
    ) {
        // The dash is drawn behind the field rather than set as its value, so it never reaches
        // onValueChange and disappears as soon as any character is typed.
        if (value.isEmpty()) {
            Text("—", color = Palette.inkDim, fontSize = 16.sp)
        }
        // Declared after the placeholder so it stacks on top in the Box and still receives taps
        // over the dash.
        BasicTextField(
            value = value, onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Palette.ink, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            cursorBrush = SolidColor(Palette.ink)
        )
    }
}
