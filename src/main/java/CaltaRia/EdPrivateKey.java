package CaltaRia;

interface EdPrivateKey extends java.security.interfaces.EdECPrivateKey
{
}
