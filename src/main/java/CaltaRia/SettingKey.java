package CaltaRia;

/**
 * Keys of the process-wide Settings, and settings read by key that the connection property table does not list.
 */
enum SettingKey
{
    /** DialectBase, or the name of a dialect: the one SqlTextBuilder writes statements in */
    Dialect,
    /** String[]: date formats, the first used to write dates */
    PreferredDateFormats,
    /** boolean: CURRENT_TIME gives a TIME rather than a time on 0001-01-01 */
    UseRSBTime,
    /** The format of date strings given as parameter values */
    SourceDatetimeStringFormat
}
