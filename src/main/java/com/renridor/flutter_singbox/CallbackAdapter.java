/*
 * Packs several single-argument callbacks into one Function1 class. The kind fixed at construction
 * picks, in invoke, how the stored target is cast and what is done with the argument.
 */
package com.renridor.flutter_singbox;

import f6.e_2;

import io.flutter.plugin.common.EventChannel;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;

import z5.l0_2;

public final class CallbackAdapter implements Function1 {
   public final int kind;
   public final Object target;

   public CallbackAdapter(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke(Object p1) {
      switch (this.kind) {
         case 0:
            // Kinds 0 and 1 need a SingboxStatusPayload argument and return whatever the delegate
            // returns.
            return StatusEmitter.emitStatus((EventChannel.EventSink) this.target, (SingboxStatusPayload) p1);
         case 1:
            return SingboxVpnService.handleStatusChange((SingboxVpnService) this.target, (SingboxStatusPayload) p1);
         case 2:
            // The reference comparison makes a collection that contains itself print a placeholder
            // instead of recursing when it is rendered.
            return p1 == (AbstractCollection) this.target ? "(this Collection)" : String.valueOf(p1);
         case 3:
            ((j7.c_2) this.target).e(null);
            return Unit.INSTANCE;
         case 4:
            ((Function1) this.target).invoke(new l0_2(((e_2) p1).j));
            return Unit.INSTANCE;
         // Any kind other than 0 to 4 lands here.
         default:
            return ((a6.d_2) this.target).a();
      }
   }

   // The second argument is not kept; this always builds the kind 3 adapter.
   public CallbackAdapter(j7.c_2 target, j7.b_2 marker) {
      this.kind = 3;
      this.target = target;
   }
}
