/*
 * Encodes and decodes a PKCS#1 RSA private key as a DER sequence. encode writes the version, the
 * modulus, both exponents, both primes, the two CRT exponents and the coefficient, then the
 * optional element when it is marked present. decodeContent reads them back in the same order,
 * each from the offset the previous one reached, and finishes through finishDecode. Whether the
 * optional element exists is decided once by checkOptionalField from the tag after the
 * coefficient. That present flag then drives both decoding and encoding.
 */
package CaltaRia;

/**
 * The PKCS#1 RSA private key: a sequence of nine required elements followed by one optional element. optionalChecked records
 * that the optional element was already looked for, so the check is not repeated on a later decode
 * call.
 */
class RsaPrivateKeySequence extends AsnSequence {
   /**
    * version is a primitive; the eight numbers after it are fields, in the order PKCS#1 lists
    * them.
    */
   AsnPrimitive version = new AsnPrimitive();
   AsnField modulus = new AsnField();
   AsnField publicExponent = new AsnField();
   AsnField privateExponent = new AsnField();
   AsnField prime1 = new AsnField();
   AsnField prime2 = new AsnField();
   AsnField exponent1 = new AsnField();
   AsnField exponent2 = new AsnField();
   AsnField coefficient = new AsnField();
   /**
    * Encoded and decoded only when marked present.
    */
   AsnOptionalField otherPrimeInfos = new AsnOptionalField();
   private boolean optionalChecked = false;

   public RsaPrivateKeySequence() {
      // 48 (0x30) is the DER tag of a constructed SEQUENCE.
      super.tag = 48;
   }

   /**
    * Writes the ten elements in declaration order into a separate writer, then wraps them with the
    * sequence tag before they reach output.
    */
   @Override
   public void encode(AsnWriter output) throws ExceptionFormatter {
      AsnWriter content = new AsnWriter();
      this.version.encode(content);
      this.modulus.encode(content);
      this.publicExponent.encode(content);
      this.privateExponent.encode(content);
      this.prime1.encode(content);
      this.prime2.encode(content);
      this.exponent1.encode(content);
      this.exponent2.encode(content);
      this.coefficient.encode(content);
      // Presence comes from the field's own flag, which decoding sets through checkOptionalField;
      // when it is unset the sequence ends with the coefficient.
      if (this.otherPrimeInfos.isPresent()) {
         // 160 (0xA0) is context-specific tag [0], constructed; the tag is set again on every
         // encode.
         this.otherPrimeInfos.setTag(160);
         this.otherPrimeInfos.encode(content);
      }

      content.closeWithTag(super.tag);
      output.write(content.toByteArray());
   }

   /**
    * Decodes the elements strictly in order. Decoding stops at the first element that is not
    * complete and returns the offset reached; later elements are not touched.
    */
   @Override
   protected int decodeContent(byte[] data, int offset) {
      // Each element's complete flag gates the next. A short buffer returns the offset reached so
      // far, and a later call starts over at version, since every element is decoded anew.
      int afterFirst = this.version.decode(data, offset);
      if (!this.version.complete) {
         return afterFirst;
      } else {
         int afterSecond = this.modulus.decode(data, afterFirst);
         if (!this.modulus.complete) {
            return afterSecond;
         } else {
            int afterThird = this.publicExponent.decode(data, afterSecond);
            if (!this.publicExponent.complete) {
               return afterThird;
            } else {
               int afterFourth = this.privateExponent.decode(data, afterThird);
               if (!this.privateExponent.complete) {
                  return afterFourth;
               } else {
                  int afterFifth = this.prime1.decode(data, afterFourth);
                  if (!this.prime1.complete) {
                     return afterFifth;
                  } else {
                     int afterSixth = this.prime2.decode(data, afterFifth);
                     if (!this.prime2.complete) {
                        return afterSixth;
                     } else {
                        int afterSeventh = this.exponent1.decode(data, afterSixth);
                        if (!this.exponent1.complete) {
                           return afterSeventh;
                        } else {
                           int afterEighth = this.exponent2.decode(data, afterSeventh);
                           if (!this.exponent2.complete) {
                              return afterEighth;
                           } else {
                              int afterNinth = this.coefficient.decode(data, afterEighth);
                              if (!this.coefficient.complete) {
                                 return afterNinth;
                              } else {
                                 if (!this.optionalChecked) {
                                    // Data that ends right after the ninth element means no
                                    // optional element. optionalChecked stays false here, so a
                                    // later call with more data can still look for it.
                                    if (afterNinth >= data.length) {
                                       return this.finishDecode(data, afterNinth);
                                    }

                                    // Runs at most once per instance; the outcome is kept in
                                    // otherPrimeInfos.
                                    this.checkOptionalField(data, afterNinth);
                                 }

                                 // After the check this flag alone decides, so on a repeat decode
                                 // the optional element is read again whenever the first check
                                 // found it.
                                 if (this.otherPrimeInfos.isPresent()) {
                                    // afterNinth now holds the offset after the optional element,
                                    // which finishDecode receives.
                                    afterNinth = this.otherPrimeInfos.decode(data, afterNinth);
                                 }

                                 return this.finishDecode(data, afterNinth);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   // Marks the optional element as present when tag 48 (a PKCS#1 key's other primes) or 160 (as
   // encode writes it) follows
   private void checkOptionalField(byte[] data, int offset) {
      // Only sets the flag and never clears it: when neither tag follows, an earlier present flag
      // stays.
      if (this.readTag(data, offset) == 48 || this.readTag(data, offset) == 160) {
         this.otherPrimeInfos.setPresent(true);
      }

      // Set whatever the tag was, so a later decode skips the check and reuses the result.
      this.optionalChecked = true;
   }
}
