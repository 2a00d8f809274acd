/*
 * Decodes a DER-encoded elliptic-curve private key of the form sequence { version, private value,
 * optional [0] parameters, optional [1] public key }. The results go into the privateValue,
 * parameters and publicKey fields inherited from EcKeyBase, and initialize then runs with the
 * password. Curve parameters come either from explicit ECParameters read by parseEcParameters or
 * from a named-curve OID resolved by parametersFor.
 */
package CaltaRia;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

class EcKeyDecoder extends EcKeyBase
{
    protected EcKeyDecoder() {
    }
    
    public EcKeyDecoder(final byte[] encoded, final String password) {
        this();
        this.decodeKey(encoded, password, null);
    }
    
    // Parses explicit ECParameters: version, field id, curve, base point, order and optional cofactor.
    protected static ECParameterSpec parseEcParameters(final byte[] encoded) {
        byte[] seed = null;
        final DerReader parameters = new DerReader(encoded);
        parameters.readInteger();
        final DerReader fieldId = new DerReader(parameters.readElement());
        // Skips the field-type identifier and reads the prime directly, so the field is always
        // built as a prime field, with the sign argument 1 reading bytes as an unsigned magnitude.
        fieldId.skipElement();
        final BigInteger prime = new BigInteger(1, fieldId.readElement());
        final ECFieldFp ecFieldFp = new ECFieldFp(prime);
        final DerReader curve = new DerReader(parameters.readElement());
        final BigInteger curveA = new BigInteger(1, curve.readElement());
        final BigInteger curveB = new BigInteger(1, curve.readElement());
        if (!curve.atEnd()) {
            seed = curve.readBitString();
        }
        final EllipticCurve ellipticCurve = new EllipticCurve(ecFieldFp, curveA, curveB, seed);
        final byte[] basePoint = parameters.readElement();
        // The base point is taken as one prefix byte followed by X and Y of equal length: a
        // 65-byte point gives (65 - 1) / 2 = 32 bytes per coordinate.
        final int coordinateLength = (basePoint.length - 1) / 2;
        final byte[] x = new byte[coordinateLength];
        final byte[] y = new byte[coordinateLength];
        EcUtil.splitPoint(basePoint, x, y);
        final BigInteger affineX = new BigInteger(1, x);
        final ECPoint ecPoint = new ECPoint(affineX, new BigInteger(1, y));
        final BigInteger order = new BigInteger(1, parameters.readElement());
        int cofactor = 1;
        if (!parameters.atEnd()) {
            cofactor = parameters.readInteger();
        }
        return new ECParameterSpec(ellipticCurve, ecPoint, order, cofactor);
    }
    
    protected void decodeKey(final byte[] encoded, final String password, String curveName) {
        byte[] element = null;
        final DerReader reader = new DerReader(encoded);
        try {
            reader.readSequence();
            reader.readInteger();
        }
        catch (Exception ex) {
            throw new ExceptionFormatter(280, "Error decoding key: password was incorrect.");
        }
        try {
            this.privateValue = new BigInteger(1, reader.readElement());
        }
        catch (Exception ex2) {
            throw new ExceptionFormatter(280, "Error decoding key: password was incorrect.");
        }
        if (!reader.atEnd()) {
            element = reader.readElement();
        }
        // [0] parameters: either explicit parameters or a named curve
        if (element != null && (reader.getTag() & 0x20) == 0x20 && (reader.getTag() & 0xF) == 0x0) {
            final DerReader params = new DerReader(element);
            // A sequence tag means explicit parameters, whose curve name is looked up from their
            // parameter id; otherwise the element is an OID that names the curve.
            if ((params.peekTag() & 0x10) == 0x10) {
                this.parameters = parseEcParameters(params.readElement());
                curveName = EcUtil.curveName(EcKeyBase.parameterId(this.parameters));
            }
            else {
                curveName = params.readObjectIdentifier();
                this.parameters = this.parametersFor(curveName);
            }
            // Advances so that the [1] check below sees the public key when both tagged elements
            // are present.
            if (!reader.atEnd()) {
                element = reader.readElement();
            }
        }
        // [1] public key
        if (element != null && (reader.getTag() & 0x20) == 0x20 && (reader.getTag() & 0xF) == 0x1) {
            // curveName may still be the null passed in when no [0] element was present.
            this.publicKey = this.decodePublicKey(new DerReader(element).readBitString(), curveName);
        }
        this.initialize(password);
    }
}
