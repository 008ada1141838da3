// Stand-in for a source type of the upload SDK's provider switch;
// app.upload.SourceProvider only tells it apart by type.
package common;

public class CursorSource {
}
