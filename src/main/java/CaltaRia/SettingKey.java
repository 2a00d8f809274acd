package CaltaRia;

/**
 * Settings read by key that the connection property table does not list.
 */
enum SettingKey
{
    /** The format of date strings given as parameter values */
    SourceDatetimeStringFormat
}
