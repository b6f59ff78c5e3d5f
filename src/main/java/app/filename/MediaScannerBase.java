/*
 * Empty abstract class; as declared it holds no state and no behavior.
 */
package app.filename;

public
abstract
class MediaScannerBase
{
}
