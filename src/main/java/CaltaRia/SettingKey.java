package CaltaRia;

/**
 * Keys of the process-wide Settings.
 */
enum SettingKey
{
    /** String[]: date formats, the first used to write dates */
    PreferredDateFormats
}
