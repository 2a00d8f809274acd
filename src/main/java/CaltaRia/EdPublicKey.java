package CaltaRia;

interface EdPublicKey extends java.security.interfaces.EdECPublicKey
{
}
