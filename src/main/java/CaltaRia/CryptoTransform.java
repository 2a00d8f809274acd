package CaltaRia;

/**
 * The encryptor or decryptor that a SymmetricAlgorithm creates.
 */
abstract class CryptoTransform extends CipherEngine
{
}
