package CaltaRia;

/**
 * SftpComponent under the name SftpClient implements.
 */
public interface TransferListener extends SftpComponent
{
}
